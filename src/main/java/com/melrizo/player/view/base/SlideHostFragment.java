package com.melrizo.player.view.base;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Parent of the slides; owns the player the video slides share, built on first use and released
 * with this fragment.
 */
public class SlideHostFragment extends Fragment {
  private ExoPlayer player;

  public ExoPlayer getSharedPlayer() {
    if (player == null) {
      player = new ExoPlayer.Builder(requireContext()).build();
    }
    return player;
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }
}
