/*
 * Single-method contract for a unit of work run through Execute.
 */
package uc.ucdl.Service;

public interface UCDLTask {
	public void Execute();
}
