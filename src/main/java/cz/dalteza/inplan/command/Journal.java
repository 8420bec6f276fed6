/*
 * Holds executed commands in a stack, with the newest at the tail. Each command's added time,
 * selected flag and executed flag live in side maps keyed by the command; poll, clear and
 * clearSelected remove a command's map entries together with its stack entry. add, poll, clear,
 * clearSelected and clearExecutedFlag notify listeners, while setSelected and setExecuted do not.
 * undo takes the newest command, which must be an UndoableCommand, and calls its unexecute.
 */
package cz.dalteza.inplan.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.EventListenerList2;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Journal of application commands that notifies listeners when it changes.
 */
public class Journal {
    
    /**
     * Oldest command first. poll and undo take from the tail, so they act on the most recent
     * command.
     */
    private LinkedList<Command> journalStack = Lists.newLinkedList();
    private Map<Command, Long> dateAdded = Maps.newHashMap();
    private Map<Command, Boolean> selected = Maps.newHashMap();
    private Map<Command, Boolean> executed = Maps.newHashMap();
    
    private EventListenerList2 journalChangeListeners = new EventListenerList2();

    public void add(Command command) {
        journalStack.add(command);
        dateAdded.put(command, System.currentTimeMillis());
        fireJournalChanged();
    }

    public Command poll() {
        // pollLast returns null on an empty stack, and in that case no event is fired.
        Command head = journalStack.pollLast();
        if (head != null) {
            dateAdded.remove(head);
            selected.remove(head);
            executed.remove(head);
            fireJournalChanged();
        }
        return head;
    }
    
    public List<Command> getCommands() {
        // A reversed, read-only view with the newest first. getCommands().get(0) is the newest
        // command, while getCommand(0) indexes the stack and returns the oldest.
        return Collections.unmodifiableList(Lists.reverse(journalStack));
    }
    
    public int getSize() {
        return journalStack.size();
    }
    
    public long getDateAdded(Command command) {
        // A command never added, or already removed, reports UNSET_DATE instead of failing on a
        // null unboxing.
        if (!dateAdded.containsKey(command))
            return GeneralizedRequest.UNSET_DATE;
        
        return dateAdded.get(command);
    }
    
    public void setSelected(Command command, boolean sel) {
        selected.put(command, sel);
    }
    
    public Collection<Command> getSelectedCommands() {
        List<Command> res = Lists.newArrayList();
        
        // Walks the stack, so the result lists commands oldest first and skips flags left for
        // commands no longer in the stack.
        for (Command cmd : journalStack) {
            if (selected.containsKey(cmd) && selected.get(cmd))
                res.add(cmd);
        }
        
        return res;
    }
    
    public boolean getSelected(Command command) {
        Boolean sel = selected.get(command);
        return (sel != null) ? sel : false;
    }
    
    public void setExecuted(Command command, boolean ex) {
        executed.put(command, ex);
    }
    
    public boolean getExecuted(Command command) {
        Boolean ex = executed.get(command);
        return (ex != null) ? ex : false;
    }

    public Command getCommand(int index) {
        return journalStack.get(index);
    }

    public boolean isLastUndoable() {
        // peekLast gives null on an empty stack, and instanceof is false for null, so an empty
        // journal is not undoable.
        return journalStack.peekLast() instanceof UndoableCommand;
    }

    public boolean isEmpty() {
        return journalStack.isEmpty();
    }
    
    public List<Problem> undo(Superplan superplan) {
        // Callers should check isLastUndoable first. Otherwise the cast fails for a command that
        // is not undoable, or the null from an empty journal fails at unexecute.
        UndoableCommand command = (UndoableCommand) poll();
        
        executed.put(command, false);
       
        return command.unexecute(superplan);
    }

    public void clear() {
        journalStack.clear();
        dateAdded.clear();
        executed.clear();
        selected.clear();
        fireJournalChanged();
    }
    
    public void clearSelected() {
        // Iterates a separate list from getSelectedCommands, so removing from journalStack inside
        // the loop does not disturb the iteration.
        for (Command cmd : getSelectedCommands()) {
            journalStack.remove(cmd);
            dateAdded.remove(cmd);
            executed.remove(cmd);
            selected.remove(cmd);
        }
        fireJournalChanged();
    }
    
    //Clears the executed flag from all commands
    public void clearExecutedFlag() {
        // Only commands currently in the stack get the flag set to false; one listener event is
        // fired after all of them.
        for (Command cmd : journalStack) {
            executed.put(cmd, false);
        }
        fireJournalChanged();
    }
    
    public void addJournalChangeListener(JournalChangeListener listener) {
        journalChangeListeners.add(JournalChangeListener.class, listener);
    }

    public void removeJournalChangeListener(JournalChangeListener listener) {
        journalChangeListeners.remove(JournalChangeListener.class, listener);
    }

    public void fireJournalChanged() {
        for (JournalChangeListener l : journalChangeListeners.getListeners(JournalChangeListener.class)) {
            l.journalChanged();
        }
    }

}
