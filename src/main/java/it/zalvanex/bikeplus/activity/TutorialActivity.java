/*
 * Declares an empty class with no members or Android activity behaviour.
 */
package it.zalvanex.bikeplus.activity;

public class TutorialActivity {}
