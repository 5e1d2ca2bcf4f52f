package com.melrizo.player;

/**
 * Whether the player's screen is in the foreground.
 */
public class AppStatus {
  public enum State { FOREGROUND, BACKGROUND }

  private State state = State.BACKGROUND;

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }
}
