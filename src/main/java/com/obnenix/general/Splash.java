/*
 * Startup screen that downloads the app's XML data document, parses it and starts Main with the
 * document's text. Loading goes through UrlLoader, which either supplies content or reports no
 * connection; with neither network nor cache, the user can retry or quit. Parsing or
 * missing-edition errors show the same retry dialog, whose retry button starts the whole load
 * again. On success, Main is launched and this activity finishes.
 */
package com.obnenix.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obnenix.general.fcm.MyFirebaseMessagingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Splash extends Activity {
	/**
	 * Latest edition number, read from the editions element during loadContent.
	 */
	private int foundEdition;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
	
		load();
	}
	
	private void load() {
		String url = "https://results.tournaments.example/" + this.getResources().getString(R.string.cup_id) + ",service/mobile.GetAppDataService?version=2&bundleVersion=2.5";
		
		UrlLoader.loadUrlSync(this, url, new UrlLoader.UrlLoaderCallback() {

			@Override
			public void onNoConnection(final String url, InputStream cachedInputStream, final UrlLoader.TryAgain tryAgain) {
				// Without a network, cached content is still parsed if present. Only when there is
				// no cache is the dialog shown; there, retry calls tryAgain and cancel closes the
				// activity.
				if (cachedInputStream == null) {
					UrlLoader.showNoConnectionDialog(Splash.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								Splash.this.finish();
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								tryAgain.tryAgain();
								dialog.dismiss();
								break;
							}
							
						}
						
					});
				}
				
				else {
					onContentLoaded(url, cachedInputStream);
				}
			}

			@Override
			public void onNewContent(String url, InputStream cachedInputStream) {
				onContentLoaded(url, cachedInputStream);
			}
			
			@Override
			public void onMalformedUrl(String url) {				
			}

			@Override
			public void onContentLoaded(String url, InputStream cachedInputStream){
				try {
					InputStream stream = cachedInputStream;
					
					try {
                        Log.d("Splash", "Content loaded");
						loadContent(stream);
					} catch (SAXException e) {	
						// Cached content could not be parsed, fetch it again
						try {
							URL metaUrl = new URL(url);

							Log.d("UrlLoader", "Loading: " + url);
							
							stream = metaUrl.openStream();
							loadContent(stream);
							
							stream.close();
						} catch (IOException e1) {
							throw new RuntimeException(e1);
						} catch (SAXException e2) {
							stream.close();
							throw new RuntimeException(e2);
						}						
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}			
		});
	}
	
	private void loadContent(InputStream stream) throws SAXException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Util.copyStream(stream, baos);
			// Kept as a string because the same text is parsed here and passed to Main as an
			// extra.
			String sdoc = baos.toString("UTF-8");

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off resolution of external general and parameter entities; a parser that
				// rejects these features is used with its defaults.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Parser does not support these features
			}
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new ByteArrayInputStream(sdoc.getBytes()));

			if (doc != null && doc.getElementById("languages") != null) {			
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

			// Read before Main starts, so a missing editions element or a bad "latest" value fails
			// as a parse would.
			Element editionsElement = doc.getElementById("editions");
			try {
				// A missing editions element leaves editionsElement null and raises
				// NullPointerException here. Both that and a non-numeric latest value are rethrown
				// as SAXException.
				this.foundEdition = Integer.parseInt(editionsElement.getAttribute("latest"));
			} catch (NullPointerException | NumberFormatException e) {
				throw new SAXException(e);
			}

			Intent mainIntent = new Intent(Splash.this, Main.class);
			// Main receives the whole document text under the document extra rather than a parsed
			// tree.
			mainIntent.putExtra("document", sdoc);
			Splash.this.startActivity(mainIntent);
			// finish only ends this activity after the current call returns, so the following
			// lines still run.
			Splash.this.finish();

			MyFirebaseMessagingService.ensureInstall(this);

			Log.d("MetaSplash", "Finished");
		} catch (SAXException e) {
			// Reached for any SAXException in this try, including the wrapped edition errors.
			// Cancel closes the activity; retry dismisses the dialog and calls load again from the
			// start.
			UrlLoader.showNoConnectionDialog(Splash.this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						Splash.this.finish();
						break;

					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						Splash.this.load();
						break;
					}
				}
			});
			
			return;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
