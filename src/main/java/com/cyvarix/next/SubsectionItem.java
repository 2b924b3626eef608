/*
 * Declares an empty type with no fields or methods.
 */
package com.cyvarix.next;

public class SubsectionItem {
}
