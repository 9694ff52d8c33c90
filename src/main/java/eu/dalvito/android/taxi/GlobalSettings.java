/*
 * Holds the selected service type in a static field shared by the whole process, starting as taxi;
 * each service's type is compared against it.
 */
package eu.dalvito.android.taxi;

public class GlobalSettings {
	
	public static final String SERVICE_TYPE_TAXI = "t";
	public static final String SERVICE_TYPE_DRINK = "d";
	
	private static String selectedServiceType = SERVICE_TYPE_TAXI;

	public static String getSelectedServiceType() {
		return selectedServiceType;
	}

	public static void setSelectedServiceType(String currentFilterService) {
		GlobalSettings.selectedServiceType = currentFilterService;
	}
	
}
