package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 MIDI control, which MicroEmulator's players do not offer: only the
 * member the game calls.
 */
public interface MIDIControl extends Control {

    void shortMidiEvent(int type, int data1, int data2);
}
