/*
 * Stand-in for org.virion.jam.disclosure.DisclosureButton: hands on to Debian's
 * jam.disclosure.DisclosureButton (jam.jar), the turning triangle that opens and closes a panel.
 */
package org.virion.jam.disclosure;

public class DisclosureButton extends jam.disclosure.DisclosureButton {

    public DisclosureButton() {
        super();
    }

    public DisclosureButton(int animationSpeed) {
        super(animationSpeed);
    }
}
