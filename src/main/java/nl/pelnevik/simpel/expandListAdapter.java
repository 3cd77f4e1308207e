/*
 * Supplies an ExpandableListView with P2000 messages: each message is a group, and its children
 * are an optional map row followed by one row per capcode. The map row appears only when street
 * and city are both non-empty (hasCoords), and getChildrenCount and getChildView apply that same
 * rule so positions line up. Group rows show time, a classification label, address and message
 * text, coloured by the message's DII and MainActivity.theme. Tapping the map row opens a map
 * search for the address, with a Google Maps web link as fallback.
 */
package nl.pelnevik.simpel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnevik.api.api.capcode;
import nl.pelnevik.api.api.p2000Message;

public class expandListAdapter extends BaseExpandableListAdapter implements appSettings.classifications {

	private Context myContext;
	/**
	 * The caller's list itself, not a copy, so later changes to it show up in the next getGroup,
	 * getGroupCount or getChild call.
	 */
	private ArrayList<p2000Message> myMessageList;
	/**
	 * Text or card colour per DII in themes 1 and 2, indexed 0 to 5; e.g. DII 1 gives Color.RED.
	 * getGroupView needs DII within that range.
	 */
	public static final int[] DISCI_COLORS = { -4144960 /* Silver */, Color.RED,
			Color.WHITE, Color.CYAN, -16724992 /* Green */,
			-26113 /* Pink */};

	public expandListAdapter(Context _myContext,
							 ArrayList<p2000Message> _myMessageList) {

		myContext = _myContext;
		myMessageList = _myMessageList;
	}

	/**
	 * Checks only that street and city are both non-null and non-empty; e.g. an empty street gives
	 * false. The id argument is a group position.
	 */
	private boolean hasCoords(int id) {
		p2000Message message = (p2000Message)getGroup(id);
		return (message.getSTR() != null && message.getCTY() != null && !message
				.getSTR().isEmpty() && !message.getCTY().isEmpty());
	}

	@Override
	public Object getChild(int _groupPosition, int _childPosition) {
		// _childPosition is a capcode index here; getChildView removes the map-row offset before
		// calling.
		List<capcode> capcodeList = myMessageList.get(_groupPosition).getCapcode();
		return capcodeList.get(_childPosition);
	}
	@Override
	public long getChildId(int _groupPosition, int _childPosition) {
		return _childPosition;
	}

	@Override
	public int getChildrenCount(int _groupPosition) {
		List<capcode> capcodeList = myMessageList.get(_groupPosition).getCapcode();
		// Must agree with getChildView; e.g. three capcodes plus a street and city give 4
		// children, with the map row first.
		return capcodeList.size() + (hasCoords(_groupPosition) ? 1 : 0); // Capcodes + 1 options
	}

	@Override
	public Object getGroup(int _groupPosition) {
		return myMessageList.get(_groupPosition);
	}

	@Override
	public int getGroupCount() {
		return myMessageList.size();
	}

	@Override
	public long getGroupId(int _groupPosition) {
		return myMessageList.get(_groupPosition).getSPI();
	}

	public View getOptionsView(final int groupPosition, int childPosition,
							   boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on every call and ignores convertView.
		convertView = inflater.inflate(R.layout.maps, null);

		TextView nieuw = (TextView) convertView.findViewById(R.id.nieuw);
		TextView bekijk = (TextView) convertView.findViewById(R.id.bekijk);

		int map_color = convertView.getResources().getColor(R.color.maps);
		int black =  convertView.getResources().getColor(R.color.black);

		int tekst_color = 0;

		CardView cv = (CardView) convertView.findViewById(R.id.cardView_child);

		// Themes 0 and 2 use a map-coloured card with black text, and theme 1 the reverse; any
		// other value keeps the layout's card colour and a text colour of 0.
		if (MainActivity.theme == 0) {
			cv.setCardBackgroundColor(map_color);
			tekst_color = black;
		}
		else if (MainActivity.theme == 1) {
			cv.setCardBackgroundColor(black);
			tekst_color = map_color;
		}
		else if (MainActivity.theme == 2){
			cv.setCardBackgroundColor(map_color);
			tekst_color = black;
		}


		nieuw.setTypeface(null, Typeface.BOLD);
		nieuw.setTextColor(tekst_color);
		bekijk.setTextColor(tekst_color);

		//Waarschuwing
		p2000Message message = (p2000Message)getGroup(groupPosition);
		TextView warning = (TextView) convertView.findViewById(R.id.warning);

		// setTextAlignment needs API 17, so older devices keep the layout's alignment.
		if (Build.VERSION.SDK_INT >= 17) {
			warning.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			nieuw.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			bekijk.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}

		// A house number that is null, or the text null, counts as missing; the warning is then
		// shown, and otherwise it is hidden.
		if (message.getHNT() == null || message.getHNT().equalsIgnoreCase("null")) {
			warning.setTextColor(tekst_color);
			warning.setText("Waarschuwing! "+
					"Deze melding heeft geen huisnummer!"+"\n" +
					"De locatie zal daardoor onnauwkeurig kunnen zijn!");
		}
		else {
			warning.setVisibility(View.GONE); // Onzichtbaar maken
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The message is looked up by position again when the row is tapped, not when the
				// row was built.
				p2000Message message = (p2000Message)getGroup(groupPosition);

				String adresString = "" + message.getSTR();


				// Same address rule as getGroupView: the house number is added only when present.
				if (message.getHNT() != null &&
						!message.getHNT().equalsIgnoreCase("null")) {

					adresString = adresString + " " + message.getHNT();
					// HousenNummer Toevoegen
				}

				adresString = adresString + ", " + message.getCTY();
				// Stad toevoegen

				Intent intent;
				// The address goes into the query encoded. Example: street "A", number "12",
				// city "B" searches for "A 12, B". A geo URI with an empty location and a q
				// parameter asks a map app to search for that text.
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("geo:?q=" + Uri.encode(adresString)));
				// If no app handles the geo URI, startActivity throws ActivityNotFoundException,
				// and the same encoded address is opened as a Google Maps web link instead.
				try {
					myContext.startActivity(intent);
				} catch (ActivityNotFoundException e) { // Impossible to open

					// using web.
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/?q=" + Uri.encode(adresString)));
					myContext.startActivity(intent);

				}

			}
		});

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		// With a map row, position 0 is that row and later positions shift down by one, e.g.
		// position 2 shows capcode 1; without a map row, positions map straight to capcodes.
		if(hasCoords(groupPosition)) {
			if (childPosition == 0) {
				// Het toevoegen om op de kaart te klikken
				return getOptionsView(groupPosition, childPosition, isLastChild, convertView, parent);
			} else {
				// Het doel dat bereikt moet worden des de map plus eentje
				childPosition -= 1;
			}
		}

		capcode myCapcode = (capcode) getChild(groupPosition, childPosition);


		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.capcode, null);

		TextView capCode = (TextView) convertView.findViewById(R.id.capCode);
		TextView capName = (TextView) convertView.findViewById(R.id.capName);

		// Fixed ARGB colour, used as the text colour on a black card in theme 1 and as the card
		// colour in theme 2.
		int capColor = -2659;
		int black = convertView.getResources().getColor(R.color.black);

		int tekst_color = 0;


		CardView cv = (CardView) convertView.findViewById(R.id.cardView_child);

		if (MainActivity.theme == 0) {
			cv.setCardBackgroundColor(convertView.getResources().getColor(R.color.capcode));
			tekst_color = black;
		}
		else if (MainActivity.theme == 1) {
			cv.setCardBackgroundColor(black);
			tekst_color = capColor;
		}
		else if (MainActivity.theme == 2){
			cv.setCardBackgroundColor(capColor);
			tekst_color = black;
		}


		capCode.setTypeface(null, Typeface.BOLD);
		// The capcode number and text are trimmed before display.
		capCode.setText(myCapcode.getCPI().trim());
		capCode.setTextColor(tekst_color);
		capName.setText(myCapcode.getCTT().trim());
		capName.setTextColor(tekst_color);

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							 ViewGroup parent) {

		p2000Message myP2000Message = (p2000Message)getGroup(groupPosition);

		int DII = myP2000Message.getDII();
		int GBI = myP2000Message.getGBI();
		int PLI = myP2000Message.getPLI();

		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Group rows reuse convertView when one is passed; child rows never do.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message, null);
		}

		CardView cv = (CardView) convertView.findViewById(R.id.card_view_parent);

		TextView heading = (TextView) convertView.findViewById(R.id.melding);


		TextView debugView = (TextView) convertView.findViewById(R.id.debug);
		TextView tijd = (TextView) convertView.findViewById(R.id.tijd);
		TextView wat = (TextView) convertView.findViewById(R.id.wat);
		wat.setTypeface(null, Typeface.BOLD);

		TextView adres = (TextView) convertView.findViewById(R.id.adres);

		tijd.setText(myP2000Message.getFDT().trim());

		String inhoud = "";

		// Builds the label. E.g. PLI 1, GBI 0, DII 2 and city X give PLI[1], then a comma,
		// noGBI[2] and in X; a nonzero GBI uses GBI[GBI] instead of the DII text.
		if (PLI > 0) {
			inhoud = appSettings.classifications.PLI[myP2000Message.getPLI()] + ", ";
		}

		if (GBI == 0) {
			inhoud = inhoud + appSettings.classifications.noGBI[DII];
		}
		else {
			inhoud = inhoud + appSettings.classifications.GBI[GBI];
		}

		inhoud = inhoud + " in " + myP2000Message.getCTY();

		wat.setText(inhoud);

		// Concatenating with an empty string turns a null message or street into the text null
		// instead of throwing.
		String messageString = "" + myP2000Message.getUNT();

		String adresString = "" + myP2000Message.getSTR();

		if (myP2000Message.getHNT() != null &&
				!myP2000Message.getHNT().equalsIgnoreCase("null")) {

			adresString = adresString + " " + myP2000Message.getHNT();
			// HousenNummer Toevoegen
		}

		adresString = adresString + ", " + myP2000Message.getCTY();
		// Stad toevoegen

		adres.setText(adresString);
		heading.setText(messageString.trim()); // Boodschap toevoegen

		int black = convertView.getResources().getColor(R.color.black);

		int tekst_color = 0;
		int COLOR = 0;

		if (MainActivity.theme == 0) {

			tekst_color = black;

			// Theme 0 colours the card by DII from resources; a DII outside 0 to 5 leaves COLOR at
			// 0.
			switch(DII) {
				case 0:
					COLOR = convertView.getResources().getColor(R.color.none);
					break;
				case 1:
					COLOR = convertView.getResources().getColor(R.color.bran);
					break;
				case 2:
					COLOR = convertView.getResources().getColor(R.color.ambu);
					break;
				case 3:
					COLOR = convertView.getResources().getColor(R.color.poli);
					break;
				case 4:
					COLOR = convertView.getResources().getColor(R.color.knrm);
					break;
				case 5:
					COLOR = convertView.getResources().getColor(R.color.heli);
					break;
			}

			cv.setCardBackgroundColor(COLOR);
		}
		else if (MainActivity.theme == 1) {
			// Theme 1 puts the discipline colour on the text over a black card; theme 2 puts it on
			// the card with black text.
			tekst_color = DISCI_COLORS[DII];
			cv.setCardBackgroundColor(black);
		}
		else if (MainActivity.theme == 2){
			tekst_color = black;
			COLOR = DISCI_COLORS[DII];
			cv.setCardBackgroundColor(COLOR);
		}

		// All five text views, debug included, share one colour; for a theme other than 0 to 2 it
		// stays 0.
		tijd.setTextColor(tekst_color);
		wat.setTextColor(tekst_color);
		adres.setTextColor(tekst_color);
		heading.setTextColor(tekst_color);
		debugView.setTextColor(tekst_color);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// A group's ID is its message's SPI, so it stays with the message when the list shifts.
		return true;
	}

	@Override
	public boolean isChildSelectable(int _groupPosition, int _childPosition) {
		// Every child reports selectable, the map row and the capcode rows alike.
		return true;
	}

}
