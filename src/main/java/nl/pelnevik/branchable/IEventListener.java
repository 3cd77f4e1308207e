/*
 * Callback that takes one untyped result; RegId passes a Returnable.
 */
package nl.pelnevik.branchable;

public interface IEventListener {
	void onEvent(Object object);
}
