package com.melvalin.menu;

/**
 * Marks the enums that name the types of an {@link Action}.
 */
public interface ActionType
{
}
