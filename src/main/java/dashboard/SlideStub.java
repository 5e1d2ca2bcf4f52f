/*
 * Declares SlideStub, an abstract class with no members of its own.
 */
package dashboard;

public abstract class SlideStub {}
