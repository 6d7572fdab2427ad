/*
 * Hosts the embed code fragment declared in its layout. On a first launch only, it hands that
 * fragment the clip taken from the intent's EXTRA_CLIP extra, so the fragment loads that clip's
 * embed code.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;

import app.clip.Intents;

import host.BaseActivity;

import model.Clip;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.EmbedCodeFragment;

/**
 * Shows the embed code of the clip in the intent.
 */
public final class EmbedCodeActivity extends BaseActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_embed_code);

    // The fragment comes from the inflated layout, so it exists once setContentView has returned.
    EmbedCodeFragment frag =
        (EmbedCodeFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_embed_code);
    // On recreation the fragment restores the code, or loads it again, from its own state.
    if (savedInstanceState == null)
    {
      Clip clip = getIntent().getParcelableExtra(Intents.EXTRA_CLIP);
      frag.loadEmbedCode(clip);
    }
  }
}
