/*
 * Maps each ChatMetaMessage.Type ordinal to a fixed number from 1 to 9. Callers index the table
 * with ordinal() and get a number that does not depend on the enum's declaration order.
 */
package com.nordedex.plugins.p2p.Chat;

class ChatMetaMessageTypeMap
{
    /**
     * Sized to the enum's constant count, so every ordinal() is a valid index; slots left unset
     * read as 0.
     */
    static final int[] ordinalMap = new int[ChatMetaMessage.Type.values().length];

    static
    {
        // Each assignment is wrapped on its own, so a constant missing at run time raises
        // NoSuchFieldError. The error is swallowed, only that slot stays 0, and the others are
        // still filled.
        try {
            ordinalMap[ChatMetaMessage.Type.Accepted.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.Joined.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.Declined.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.Left.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.NoAnswer.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.AlreadyHere.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.ModeChange.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.Removed.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try
        {
            ordinalMap[ChatMetaMessage.Type.NameChanged.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
