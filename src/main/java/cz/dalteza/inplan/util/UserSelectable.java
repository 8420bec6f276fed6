package cz.dalteza.inplan.util;

/**
 * Implemented by objects that keep a flag that can be read and set.
 */
public interface UserSelectable {

	/** @return true if selected by user, false if not */
	public boolean isUserSelected();

	/** Implementations should mark themselved as selected depending on passed value */
	public void setUserSelected(boolean selected);

}
