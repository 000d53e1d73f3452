/*
 * Declares one public class that has no members, state or behaviour.
 */
package de.rl29.intercom

public class ContactsContactExternalSyntheticBackport0 {
}
