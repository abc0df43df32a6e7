package com.dorvotix.ausmap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

//------------------------------------------------------------------------------
/*
 * About Aus Map activity. Shows application information
 * 
 */
//------------------------------------------------------------------------------
public class AboutActivity extends Activity {

	/**
	 * Set only in onCreate, after the layout is inflated; before that the activity has no view
	 * with this id to find.
	 */
	private WebView _aboutWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before findViewById below, because the aboutWebView id only exists once this
		// layout is the content view.
		setContentView(R.layout.aboutview);

		// Each append adds to the end, so the order of the calls below is the order of the page.
		StringBuffer aboutStringBuffer = new StringBuffer();
		aboutStringBuffer.append("<html><body style=\"font-family: verdana\">");
		aboutStringBuffer.append("<font size=\"5\"><b>About Aus Map (Australia)</b></font><br />");
		aboutStringBuffer.append("<font size=\"3\">Version: 1.1.1<br /><br />");

		aboutStringBuffer.append("Aus Map is the mobile version of <a href=\"http://www.cartosite.example\">www.cartosite.example</a>. It provides ");

		aboutStringBuffer.append("the most up-to-date map of Australia  ");
		aboutStringBuffer.append("incorporating  ");
		aboutStringBuffer.append("the  latest Melway, Sydway, Briway, Melway Perth, and PSMA maps  ");
		aboutStringBuffer.append("with  ");
		aboutStringBuffer.append("the following features:<br />");
		// Every feature line below is wrapped in its own li element and must stay between this
		// opening ul and the closing one.
		aboutStringBuffer.append("<ul>");

		aboutStringBuffer.append("<li>" + "Melway, Sydway, Brisway, Melway Perth updates when new versions  are  released" + "</li>");
		aboutStringBuffer.append("<li>" + "13 million addresses searchable throughout Australia " + "</li>");
		aboutStringBuffer.append("<li>" + "Addresses are updated every quarter with increments  of about 70,000 addresses per update" + "</li>");
		aboutStringBuffer.append("<li>" + "Most up-to-date road maps including roads planned to be built in the near future" + "</li>");
		aboutStringBuffer.append("<li>" + "GPS position and Driving Directions" + "</li>");
		aboutStringBuffer.append("<li>" + "More than 100,000 amenities in over 100 categories with more to come in the near future" + "</li>");
		aboutStringBuffer.append("<li>" + "Bookmarks" + "</li>");
		aboutStringBuffer.append("</ul>");

		aboutStringBuffer.append("<strong>Copyright Statement:</strong><br />");
		aboutStringBuffer.append("Copyright all contents and materials on the <a href=\"http://www.cartosite.example\">www.cartosite.example</a>, including but not limited to maps, artwork & design, information, images, are ");
		aboutStringBuffer.append("the copyright of <a href=\"http://www.cartosite.example\">Acme Cartography</a>, " +
								 "except the mapping data <a href=\"http://www.cartosite.example\">Acme Cartography</a> licensed from third parties, which are copyright of various Federal, State Government agencies including " +
								 "PSMA  Australia, " +
								 "Land Victoria, 2011 " +
								 "StreetSmart Western Australian Land Information Authority(2009) trading as Landgate (VAR 384-2009-2), " +
								 "GeoScience Australia, " +
								 "Land and Property Information NSW, " + 
								 "as well as Melway, Sydway, Brisway copyright of Melway Publishing Group.");
		// These closing tags must remain the last append, or later text would fall outside the
		// body.
		aboutStringBuffer.append("</body></html>");

		_aboutWebView = (WebView) findViewById(R.id.aboutWebView);
		// loadData takes the markup itself, with its MIME type and character encoding, so no file
		// or network fetch is involved.
		_aboutWebView.loadData(aboutStringBuffer.toString(), "text/html", "UTF-8");
	}
}
