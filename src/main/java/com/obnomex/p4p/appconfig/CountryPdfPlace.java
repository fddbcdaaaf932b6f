package com.obnomex.p4p.appconfig;

/**
 * The per-country feed URLs of one app config ("countryPdfPlaceJSON"): the zipped catalog, the
 * ad positions and the category lists.
 */
public final class CountryPdfPlace {
	public String pubPdfPlacesJsonZip;
	public String advertisementsJson;
	public String pubPdfPlacesJson;
	public String categoriesJson;
	public String pdfCategoriesJson;
	public String avCategoriesJson;

	private final AppConfig config;

	public CountryPdfPlace(AppConfig config) {
		this.config = config;
	}

	/**
	 * The getters return the raw fields, which stay null until the config parser sets them.
	 */
	public final String getPdfPlacesUrl() {
		return pubPdfPlacesJsonZip;
	}

	public final String getPositionsUrl() {
		return advertisementsJson;
	}

	public final String getPurchasesUrl() {
		return categoriesJson;
	}
}
