package com.vellanex.sobrr.adapter;

import android.content.Context;

import com.vellanex.sobrr.base.adapter.RecentFeedsAdapter;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

public class CnRecentVibesAdapter extends RecentFeedsAdapter {

  public CnRecentVibesAdapter(Context context, VibingCardShowingType type) {
    this.context = context;
    this.type = type;
  }

  /**
   * Builds every card as a CnVibingCard on the context set in the constructor, so that field must be
   * set before cards are requested.
   */
  @Override protected VibingCard getVibingCard() {
    return new CnVibingCard(context);
  }
}
