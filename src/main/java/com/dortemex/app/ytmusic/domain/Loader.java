/*
 * Contract for types that expose one parameterless load() action.
 */
package com.dortemex.app.ytmusic.domain;

public interface Loader {

    void load();

}
