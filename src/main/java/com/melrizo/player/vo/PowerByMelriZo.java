package com.melrizo.player.vo;

/**
 * Branding shown with the content.
 */
public class PowerByMelriZo {
}
