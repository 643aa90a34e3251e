/*
 * Single-method callback the page fragment implements to redraw its cards from loaded data.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

public interface Refreshable {
	void refresh();
}
