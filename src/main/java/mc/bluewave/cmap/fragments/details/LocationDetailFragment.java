package mc.bluewave.cmap.fragments.details;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mc.bluewave.cmap.AppResources;
import mc.bluewave.cmap.analytics.AnalyticsTracker;
import mc.bluewave.cmap.e.FragmentCallbacks;
import mc.bluewave.cmap.core.AppPrefs;
import mc.bluewave.cmap.models.location.Location;
import mc.bluewave.cmap.tools.AppUtils;
import mc.bluewave.cmap.ui.StyledButton;
import mc.bluewave.cmap.ui.titlebar.TitleBarStyler;

/**
 * Shows one Location, set only through newInstance. With a null location, onActivityCreated(Bundle) fills nothing
 * and onResume() tracks nothing.
 */
public class LocationDetailFragment extends Fragment {

	private ImageView imageView;
	private Location location;
	private TextView nameView, descriptionView, countryView, cityView,
			zipCodeView, addressView;
	private TextView countryTitle, cityTitle, zipCodeTitle;
	private AppPrefs settings;
	private LinearLayout buttonsLayout;
	private StyledButton phoneButton, mobileButton, faxButton, emailButton,
			siteButton, mapButton;

	/**
	 * Fragmento para mostrar detalles de una ubicación que haya sido marcada o
	 * que se encuentra en una lista.
	 * 
	 * @param l
	 *            Punto del mapa con los detalles necesarios que serán cargados
	 *            para completar el layout.
	 * @return Fragment con el layout correspondiente.
	 */
	public static LocationDetailFragment newInstance(Location l) {
		LocationDetailFragment fragment = new LocationDetailFragment();
		fragment.location = l;
		return fragment;
	}

	/**
	 * Crear un enlace para enviar un email desde esta ubicación.
	 */
	private void setupEmail() {
		// A button needs at least one "to" address. The first address is its text, while the whole
		// Email object goes to sendEmail. Otherwise the button is hidden.
		boolean display = false;
		// LOGICA de negocio: Necesitamos un "to" para enviar el mail
		if (location.getmEmail() != null
				&& location.getmEmail().getmTo() != null
				&& location.getmEmail().getmTo().length > 0) {
			emailButton.setText(location.getmEmail().getmTo()[0]);
			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.sendEmail(getActivity(), null, location.getmEmail());
					AnalyticsTracker.trackGeoAction(getActivity(), settings, location.getmName(), "Email");
				}
			});
			display = true;
		}
		emailButton.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/**
	 * Mostrar un campo específico sólo si hay un valor que cargar en el.
	 * 
	 * @param title
	 *            Texto fijo que se usará como título del campo.
	 * @param field
	 *            Vista donde se colocará el valor indicado.
	 * @param labelKey
	 *            clave para buscar el titulo en la configuración.
	 * @param value
	 *            Valor a colocar en la vista, ésta será mostrada sólo si este
	 *            campo está lleno.
	 */
	private void setupRow(TextView title, TextView field, String labelKey, String value) {
		boolean display;
		if (!AppUtils.isNullOrEmpty(value)) {
			// The title text is the configured label plus " : ", for example "City" becomes "City
			// : ".
			String titleText = AppUtils.getLocalizedString(getActivity(), settings, labelKey);
			TitleBarStyler.styleTitleSmall(getActivity(), settings, title, titleText + " : ");
			TitleBarStyler.styleRegularText(getActivity(), settings, field, value);
			display = true;
		} else
			display = false;
		// Only the value view's visibility is set here.
		field.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cargar una vista con un número y su acción al pulsarla, sólo si el
	 * número está lleno.
	 * 
	 * @param field
	 *            Vista donde se mostrará el número.
	 * @param url
	 *            Número que se colocará en la vista y se mostrará si corresponde.
	 * @param label
	 *            Etiqueta de la acción para la analítica.
	 */
	private void setupLink(TextView field, final String url, final String label) {
		boolean display;
		// The number shown is the same string dialed on click; label names the action in
		// analytics, for example "PhoneNumber".
		if (!AppUtils.isNullOrEmpty(url)) {
			field.setText(url);
			field.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.callPhoneNumber(getActivity(), settings, url);
					AnalyticsTracker.trackGeoAction(getActivity(), settings, location.getmName(), label);
				}
			});
			display = true;
		} else
			display = false;
		field.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cargar el layout con la información relativa al Site, este debe ser un
	 * url. Se coloca como navegable.
	 */
	private void setupSite() {
		boolean display;
		if (!AppUtils.isNullOrEmpty(location.getmURL_Site())) {
			String txt = AppUtils.getLocalizedString(getActivity(), settings, "L_Site_Text");
			// "Web Site" is used when no "L_Site_Text" label is configured.
			siteButton.setText(AppUtils.isNullOrEmpty(txt) ? "Web Site" : txt);
			// Base size 18, scaled through scaleFontSize, the same as the map button.
			siteButton.setTextSize(TitleBarStyler.scaleFontSize(18, getActivity()));
			siteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					AppUtils.openExternalWebPage(getActivity(), location.getmURL_Site(), true,
									location.getmName(), location.getmName(), false);
					AnalyticsTracker.trackGeoAction(getActivity(), settings, location.getmName(), "Website");
				}
			});
			display = true;
		} else
			display = false;
		siteButton.setVisibility(display ? View.VISIBLE : View.GONE);

	}

	/**
	 * Colocar en el LocationDetailFragment el botón que muestra el mapa.
	 */
	private void setupMap() {
		// The map button is always shown. Its click only enables swiping, and only when the host
		// implements FragmentCallbacks; otherwise it does nothing.
		mapButton.setText(AppUtils.getLocalizedString(getActivity(), settings, "L_Map_Text"));
		mapButton.setTextSize(TitleBarStyler.scaleFontSize(18, getActivity()));
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof FragmentCallbacks) {
					((FragmentCallbacks) getActivity()).setSwipeEnabled(true);
				}
			}
		});
		mapButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Actualizar el padding que tendrán los botones de acuerdo a la orientación
	 * actual.
	 * 
	 * En horizontal se usa un cuarto del ancho de la pantalla a cada lado; en
	 * vertical no hay padding.
	 */
	private void updatePadding(int orientation) {
		// In landscape each side gets a quarter of the screen width, for example 1280 px gives 320
		// px on the left and right, leaving 640 px for the buttons. Portrait uses 0.
		int padding = orientation == Configuration.ORIENTATION_LANDSCAPE ? (AppUtils.getScreenWidth(getActivity()) / 4) : 0;
		buttonsLayout.setPadding(padding, 0, padding, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View locationdetail_fragment = inflater.inflate(
				AppResources.LayoutIds.location_details_fragment, container,
				false);

		TitleBarStyler.styleBackgroundColor(settings, locationdetail_fragment);

		// Reference the fields
		imageView = (ImageView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_image);
		nameView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_name);
		descriptionView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_desc);
		countryTitle = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_country_title);
		countryView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_country);
		cityTitle = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_city_title);
		cityView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_city);
		zipCodeTitle = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_zipcode_title);
		zipCodeView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_zipcode);
		addressView = (TextView) locationdetail_fragment.findViewById(AppResources.ViewIds.location_address);
		buttonsLayout = (LinearLayout) locationdetail_fragment.findViewById(AppResources.ViewIds.buttons);
		phoneButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.location_phone);
		mobileButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.location_mphone);
		faxButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.location_fax);
		emailButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.location_email);
		siteButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.location_site);
		mapButton = (StyledButton) locationdetail_fragment.findViewById(AppResources.ViewIds.map);
		
		return locationdetail_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppPrefs.create(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (AppUtils.isConfigured(settings)) {
			if (location != null) {
				// Cargar la imagen
				if (!AppUtils.isNullOrEmpty(location.getmMarker_Id())) {
					Bitmap marker = AppUtils.loadFileBitmap(getActivity(), location.getmMarker_Id());
					if (marker != null) {
						imageView.setImageBitmap(marker);
						imageView.setVisibility(View.VISIBLE);
					}
				}

				// With no name, nameView is left as inflated.
				if (!AppUtils.isNullOrEmpty(location.getmName())) {
					TitleBarStyler.styleTitleWithText(getActivity(), settings, nameView, location.getmName());
				}

				if (!AppUtils.isNullOrEmpty(location.getmDescription())) {
					TitleBarStyler.styleDescriptionText(getActivity(), settings, descriptionView, location.getmDescription());
					descriptionView.setVisibility(View.VISIBLE);
				} else {
					descriptionView.setVisibility(View.GONE);
				}

				// Dirección
				if (!AppUtils.isNullOrEmpty(location.getmAdress())) {
					TitleBarStyler.styleAddressText(getActivity(), settings, addressView, location.getmAdress());
					addressView.setVisibility(View.VISIBLE);
				} else {
					addressView.setVisibility(View.GONE);
				}

				setupRow(countryTitle, countryView, "L_Country_Text", location.getmCountry());
				setupRow(cityTitle, cityView, "L_City_Text", location.getmCity());
				setupRow(zipCodeTitle, zipCodeView, "L_ZipCode_Text", location.getmZipCode());

				setupLink(phoneButton, location.getmPhone(), "PhoneNumber");
				setupLink(mobileButton, location.getmMobilePhone(), "MobileNumber");
				// Fax is always hidden and never goes through setupLink.
				faxButton.setVisibility(View.GONE);
				setupEmail();
				setupSite();
				setupMap();
				
				// Padding is set from the current orientation here and again on each configuration
				// change.
				updatePadding(getResources().getConfiguration().orientation);
			}
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updatePadding(newConfig.orientation);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (AppUtils.isConfigured(settings)) {
			if (location != null)
				AnalyticsTracker.trackGeoDestination(getActivity(), settings, location.getmName());
		} else {
			AppUtils.handleInvalidSettings(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only settings is cleared; location and the view references stay set.
		settings = null;
		AppUtils.logWithLevel("[Location Desc Page]", "Destroyed", Log.DEBUG);
	}
}
