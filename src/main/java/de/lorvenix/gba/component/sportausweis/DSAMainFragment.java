/*
 * Shows the sportausweis card stored in Paper's "dsaCard" book under this fragment's componentRef
 * as plain text. When no card is stored, it starts DSARegisterActivity and passes the ref as
 * "componentRef". When the user comes back, onResume reads the book again and fills in the text.
 */
package de.lorvenix.gba.component.sportausweis;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvenix.gba.GbaFragment;
import de.lorvenix.portal.dto.component.dsa.DSAWS_IDCardInstance;

import io.paperdb.Paper;

/**
 * The sportausweis: shows the card registered for this component, or opens the registration
 * when there is none.
 */
public class DSAMainFragment extends GbaFragment {

    private TextView cardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole screen is one padded text view, which stays empty until a card is stored.
        cardView = new TextView(getActivity());
        cardView.setPadding(32, 32, 32, 32);
        cardView.setTextSize(20);
        return cardView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This check runs once per activity creation, and onResume does the display, so the
        // registration screen is not reopened on every resume.
        if (Paper.book("dsaCard").read(componentRef) == null) {
            Intent intent = new Intent(getActivity(), DSARegisterActivity.class);
            intent.putExtra("componentRef", componentRef);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card is read again on each resume, so one saved by the registration appears as soon
        // as the user returns.
        DSAWS_IDCardInstance card = Paper.book("dsaCard").read(componentRef);
        if (card != null) {
            cardView.setText("Sportausweis\n" + card.getCardInfo().id + "\nGeburtsdatum: " + card.getOwnerInfo().birthday
                    + "\nPLZ: " + card.getOwnerInfo().postal_code);
        }
    }
}
