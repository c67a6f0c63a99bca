package com.fenroria.mp3dangdutreggaeoffline;

/**
 * A screen that gives the dashboard adapter the code that fills its tiles.
 */
public interface ItemBindingHost {

    ItemBindingUtils getItemBindingUtils();
}
