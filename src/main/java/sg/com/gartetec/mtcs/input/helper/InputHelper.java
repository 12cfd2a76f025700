/*
 * Holds two independent mutable flags, a delete request and a disabled state, each false until its
 * setter is called.
 */
package sg.com.gartetec.mtcs.input.helper;

public class InputHelper {
	private boolean shouldDelete = false;
	private boolean disabled = false;
	
	public boolean shouldDelete() {
		return shouldDelete;
	}

	public void setShouldDelete(boolean shouldDelete) {
		this.shouldDelete = shouldDelete;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
