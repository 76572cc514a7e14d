/*
 * Callback for a chosen popup menu item: login, logout or reg.
 */
package com.hw.Pupil.util;

public interface IPopMenuClosed 
{
	public enum enmMenuItem {
		login,
		logout,
		reg
	}
	
	public boolean OnMenuItemClicked(enmMenuItem item);
}
