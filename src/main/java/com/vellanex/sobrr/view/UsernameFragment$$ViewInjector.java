/*
 * Binds UsernameFragment's single EditText from a source view, and nulls it again on reset.
 */
package com.vellanex.sobrr.view;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife.Finder;

import com.vellanex.sobrr.R;

public class UsernameFragment$$ViewInjector
{
  public static void inject(final Finder finder, final com.vellanex.sobrr.view.UsernameFragment target, Object source)
  {
    View view;
    // findRequiredView fails with this field description if the id is missing.
    view = finder.findRequiredView(source, R.id.username_edittext, "field 'editText'");
    target.editText = (EditText) view;
  }

  public static void reset(com.vellanex.sobrr.view.UsernameFragment target)
  {
    target.editText = null;
  }
}
