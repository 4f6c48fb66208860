/*
 * Binds AccountFragment's view fields to views looked up by id in the inflated layout, and routes
 * clicks on the logout, add/delete and edit buttons to buttonPushed. inject has to run after the
 * layout is inflated, as onCreateView does through ButterKnife.inject. reset clears every field
 * that inject set, so the fragment keeps no views once they are gone.
 */
package com.bn.nook.audio;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AccountFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final AccountFragment target, Object source) {
    View view;
    // Every lookup here is required: the description string names the field and method in the
    // failure raised when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.logout, "field 'logout' and method 'buttonPushed'");
    target.logout = (Button) view;
    // This listener lasts only until onActivityCreated sets the fragment itself as logout's
    // listener, because setOnClickListener replaces it; after that, logout clicks reach onClick
    // instead of buttonPushed.
    view.setOnClickListener(
      new View.OnClickListener() {
        public final void onClick(
          android.view.View p0
        ) {
          target.buttonPushed(
            (Button) p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.addDeleteCard, "field 'addDeleteCard' and method 'buttonPushed'");
    target.addDeleteCard = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        public final void onClick(
          android.view.View p0
        ) {
          target.buttonPushed(
            (Button) p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.editCard, "field 'editCard' and method 'buttonPushed'");
    target.editCard = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        public final void onClick(
          android.view.View p0
        ) {
          target.buttonPushed(
            (Button) p0
          );
        }
      });
    // From here on the views only get fields and no click handlers.
    view = finder.findRequiredView(source, R.id.usernameField, "field 'usernameField'");
    target.usernameField = (TextView) view;
    view = finder.findRequiredView(source, R.id.creditCardDetails, "field 'creditCardDetails'");
    target.creditCardDetails = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.cardNickname, "field 'mCardName'");
    target.mCardName = (TextView) view;
    view = finder.findRequiredView(source, R.id.cardTypeAndLast4, "field 'mCardLast4'");
    target.mCardLast4 = (TextView) view;
    view = finder.findRequiredView(source, R.id.cardExp, "field 'mCardExpiration'");
    target.mCardExpiration = (TextView) view;
    view = finder.findRequiredView(source, R.id.cardBottomRule, "field 'cardBottomRule'");
    // Kept as a plain View because the fragment only changes its visibility.
    target.cardBottomRule = view;
    view = finder.findRequiredView(source, R.id.cardError, "field 'cardError'");
    target.cardError = (TextView) view;
    view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
    target.scrollView = (ScrollView) view;
  }
  /**
   * Sets each of the eleven fields bound in inject back to null.
   */
  public static void reset(AccountFragment target) {
    target.logout = null;
    target.addDeleteCard = null;
    target.editCard = null;
    target.usernameField = null;
    target.creditCardDetails = null;
    target.mCardName = null;
    target.mCardLast4 = null;
    target.mCardExpiration = null;
    target.cardBottomRule = null;
    target.cardError = null;
    target.scrollView = null;
  }
}
