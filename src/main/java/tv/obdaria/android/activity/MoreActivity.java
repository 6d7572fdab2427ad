/*
 * Shows the MoreFragment declared in the layout and hands it the clip from the launching intent.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;

import app.clip.Intents;
import host.BaseActivity;
import model.Clip;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.MoreFragment;

public final class MoreActivity extends BaseActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_more);

    MoreFragment frag =
        (MoreFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_more);
    // Skipped when savedInstanceState is non-null, that is, when the activity is being recreated.
    if (savedInstanceState == null)
    {
      Clip clip = getIntent().getParcelableExtra(Intents.EXTRA_CLIP);
      frag.setClip(clip);
    }
  }
}
