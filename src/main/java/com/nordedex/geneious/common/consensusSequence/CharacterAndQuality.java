/*
 * Holds a mutable pair of a character and an integer quality score. The constructor goes through
 * both setters, and neither value is range-checked.
 */
package com.nordedex.geneious.common.consensusSequence;

public class CharacterAndQuality {

    private char character;
    private int quality;

    public CharacterAndQuality(char character, int quality) {
        setCharacter(character);
        setQuality(quality);
    }

    public char getCharacter() {
        return character;
    }

    public void setCharacter(char character) {
        this.character = character;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int qual) {
        this.quality = qual;
    }}
