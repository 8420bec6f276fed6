package cz.dalteza.inplan.command;

import java.util.EventListener;

/**
 * Registered through Journal.addJournalChangeListener; called synchronously from
 * fireJournalChanged.
 */
public interface JournalChangeListener extends EventListener {

    /**
     * Called by the Journal when its state changes (command added, undo
     * performed, ...)
     */
    void journalChanged();
    
}
