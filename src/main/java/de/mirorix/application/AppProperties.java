/*
 * Reads feature switches and two integer settings from the Android resources of the application
 * context and caches each in a static wrapper field, so a resource is read at most once while the
 * class stays loaded. Each getter treats a null field as not yet loaded: it reads the resource
 * and, on NotFoundException, stores a fallback (false, 1 or 0), so later calls return the cached
 * value without retrying. init() fills most caches in one try block, and a missing resource there
 * stops the remaining assignments, leaving those fields for their getters to load on demand.
 * isNetworkAvailable() queries the connectivity service on every call and caches nothing.
 */
package de.mirorix.application;

import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.Log;

/**
 * All members are static, so the cached values are shared by every caller for as long as the class
 * stays loaded.
 */
public class AppProperties {

    /**
     * Key constant exposed to other classes; this class itself never reads it.
     */
    public static final String ACTIVITY_MODE_KEY = "ACTIVITY_MODE";

    /**
     * Every wrapper field below starts as null, meaning "not loaded yet"; the matching getter or
     * init() replaces it with the resource value or a fallback, and it never returns to null.
     */
    private static Boolean includeRegionFilter = null;

    private static Boolean includeWhatWhereFilter = null;

    private static Boolean includeOfflineFunctionality = null;

    private static Boolean includeAdMob = null;

    private static Boolean includeAugmentedReality = null;

    private static Boolean includeAudioGuide = null;

    private static Boolean includeVideoGuide = null;

    private static Boolean seasonalBackgroundImage = null;

    private static Boolean useBlackInfoButton = null;

    private static Boolean callDelegateAfterAsynchronousUpdates = null;

    private static Boolean startMapAtUserPosition = null;

    /**
     * Derived rather than read directly: true only when both Twitter key strings in the resources
     * have at least one character.
     */
    private static Boolean supportsTwitter = null;

    /**
     * Derived from the length of the facebook_id string resource rather than from a boolean
     * resource.
     */
    private static Boolean supportsFacebook = null;

    private static Boolean telekomProviderApp = null;

    private static Boolean showAdacExclusiveContent = null;

    /**
     * Derived from the app_start_message string resource: true only when that string is non-null
     * and has at least one character.
     */
    private static Boolean hasIntroMessage = null;

    /**
     * Integer setting read from R.integer.region_tree; if the resource is missing, the getter
     * stores 1 instead.
     */
    private static Integer regionTreeMode = null;

    /**
     * Integer setting read from R.integer.object_list_preselected_item; if the resource is
     * missing, the getter stores 0 instead.
     */
    private static Integer objectListPreselectedItem = null;

    /**
     * init() never assigns this field, so it is filled only by the first call to
     * useOutdoorActiveWinterMap().
     */
    private static Boolean useOutdoorActiveWinterMap = null;

    private static Boolean enableOutdoorActiveSummer = null;    

    private static Boolean enableOutdoorActiveSummer_OSM = null;

    private static Boolean enableOutdoorActiveSummer_Topo = null;    

    private static Boolean enableOutdoorActiveSummer_CycleWays = null;    

    private static Boolean enableOutdoorActiveSummer_HikingWays = null;

    private static Boolean enableOutdoorActiveSummer_Gradient30Degrees = null;    

    private static Boolean enableOutdoorActiveSummer_SwissTopo = null;    

    private static Boolean enableOutdoorActiveWinter = null;    

    private static Boolean enableOutdoorActiveWinter_OSM = null;    

    private static Boolean enableOutdoorActiveWinter_Gradient30Degrees = null;

    private static Boolean enableOutdoorActiveWinter_Skiresorts = null;

    private static Boolean enableOSMSummer = null;

    private static Boolean enableOSMSummer_CycleWays = null;

    private static Boolean enableOSMWinter = null;

    private static Boolean enableSwissTopo = null;   

    private static Boolean enableSwissTopo_OSM = null;

    private static Boolean enableOSMSummerParcBoundaries = null;

    private static Boolean enableSwissTopoParcBoundaries = null;

    private static Boolean enableSwissTopoOfflineSaving = null;    

    private static Boolean swissTopoOfflineDualDownloadMode = null;

    /**
     * Reads R.bool.include_oa_wintermap on first use; because init() skips this flag, this getter
     * is the only place it is ever loaded.
     */
    public static boolean useOutdoorActiveWinterMap(){
        // Unlike the getters further down, the try also encloses the null check; the outcome is
        // the same, because a cached value skips the lookup and nothing inside can throw.
        try{
            if (useOutdoorActiveWinterMap == null ){
                useOutdoorActiveWinterMap = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_oa_wintermap);
            }
        } catch(NotFoundException e){
            // The fallback is cached, so later calls return false without another lookup; this
            // group of getters prints no stack trace.
            useOutdoorActiveWinterMap = false;
        }
        // Unboxing is safe here because both the lookup and the catch leave the field non-null;
        // any exception other than NotFoundException leaves the method before this line.
        return useOutdoorActiveWinterMap;
    }

    /**
     * Reads R.bool.EnableOutdoorActiveSummer once and caches it, falling back to false when the
     * resource does not exist.
     */
    public static boolean enableOutdoorActiveSummer(){
        try{
            if (enableOutdoorActiveSummer == null ){
                enableOutdoorActiveSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer = false;
        }
        return enableOutdoorActiveSummer;
    }

   /**
    * Same lazy pattern for R.bool.EnableOutdoorActiveSummer_OSM; the result does not depend on
    * enableOutdoorActiveSummer(), so callers must combine the two themselves if needed.
    */
   public static boolean enableOutdoorActiveSummer_OSM(){
        try{
            if (enableOutdoorActiveSummer_OSM == null ){
                enableOutdoorActiveSummer_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_OSM);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_OSM = false;
        }
        return enableOutdoorActiveSummer_OSM;
    }    

   /**
    * Lazily loads R.bool.EnableOutdoorActiveSummer_Topo, caching false when it is missing.
    */
   public static boolean enableOutdoorActiveSummer_Topo(){
        try{
            if (enableOutdoorActiveSummer_Topo == null ){
                enableOutdoorActiveSummer_Topo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Topo);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_Topo = false;
        }
        return enableOutdoorActiveSummer_Topo;
    }    

    /**
     * Lazily loads R.bool.EnableOutdoorActiveSummer_CycleWays, caching false when it is missing.
     */
    public static boolean enableOutdoorActiveSummer_CycleWays(){
        try{
            if (enableOutdoorActiveSummer_CycleWays == null ){
                enableOutdoorActiveSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_CycleWays);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_CycleWays = false;
        }
        return enableOutdoorActiveSummer_CycleWays;
    }    

    /**
     * Lazily loads R.bool.EnableOutdoorActiveSummer_HikingWays, caching false when it is missing.
     */
    public static boolean enableOutdoorActiveSummer_HikingWays(){
        try{
            if (enableOutdoorActiveSummer_HikingWays == null ){
                enableOutdoorActiveSummer_HikingWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_HikingWays);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_HikingWays = false;
        }
        return enableOutdoorActiveSummer_HikingWays;
    }

    /**
     * Lazily loads R.bool.EnableOutdoorActiveSummer_Gradient30Degrees, caching false when it is
     * missing.
     */
    public static boolean enableOutdoorActiveSummer_Gradient30Degrees(){
        try{
            if (enableOutdoorActiveSummer_Gradient30Degrees == null ){
                enableOutdoorActiveSummer_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_Gradient30Degrees = false;
        }
        return enableOutdoorActiveSummer_Gradient30Degrees;
    }    

   /**
    * Lazily loads R.bool.EnableOutdoorActiveSummer_SwissTopo, caching false when it is missing.
    */
   public static boolean enableOutdoorActiveSummer_SwissTopo(){
        try{
            if (enableOutdoorActiveSummer_SwissTopo == null ){
                enableOutdoorActiveSummer_SwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_SwissTopo);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveSummer_SwissTopo = false;
        }
        return enableOutdoorActiveSummer_SwissTopo;
    }    

    /**
     * Lazily loads R.bool.EnableOutdoorActiveWinter; it is independent of
     * useOutdoorActiveWinterMap(), which reads a different resource.
     */
    public static boolean enableOutdoorActiveWinter(){
        try{
            if (enableOutdoorActiveWinter == null ){
                enableOutdoorActiveWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveWinter = false;
        }
        return enableOutdoorActiveWinter;
    }

    /**
     * Lazily loads R.bool.EnableOutdoorActiveWinter_OSM, caching false when it is missing.
     */
    public static boolean enableOutdoorActiveWinter_OSM(){
        try{
            if (enableOutdoorActiveWinter_OSM == null ){
                enableOutdoorActiveWinter_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_OSM);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveWinter_OSM = false;
        }
        return enableOutdoorActiveWinter_OSM;
    }    

    /**
     * Lazily loads R.bool.EnableOutdoorActiveWinter_Gradient30Degrees, caching false when it is
     * missing.
     */
    public static boolean enableOutdoorActiveWinter_Gradient30Degrees(){
        try{
            if (enableOutdoorActiveWinter_Gradient30Degrees == null ){
                enableOutdoorActiveWinter_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveWinter_Gradient30Degrees = false;
        }
        return enableOutdoorActiveWinter_Gradient30Degrees;
    }

    /**
     * Lazily loads R.bool.EnableOutdoorActiveWinter_Skiresorts, caching false when it is missing.
     */
    public static boolean enableOutdoorActiveWinter_Skiresorts(){
        try{
            if (enableOutdoorActiveWinter_Skiresorts == null ){
                enableOutdoorActiveWinter_Skiresorts = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Skiresorts);
            }
        } catch(NotFoundException e){
            enableOutdoorActiveWinter_Skiresorts = false;
        }
        return enableOutdoorActiveWinter_Skiresorts;
    }

    /**
     * Lazily loads R.bool.EnableOSMSummer, caching false when it is missing.
     */
    public static boolean enableOSMSummer(){
        try{
            if (enableOSMSummer == null ){
                enableOSMSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer);
            }
        } catch(NotFoundException e){
            enableOSMSummer = false;
        }
        return enableOSMSummer;
    }

 
    /**
     * Lazily loads R.bool.EnableOSMSummer_CycleWays; it is read separately from enableOSMSummer(),
     * so each can be true without the other.
     */
    public static boolean enableOSMSummer_CycleWays(){
        try{
            if (enableOSMSummer_CycleWays == null ){
                enableOSMSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer_CycleWays);
            }
        } catch(NotFoundException e){
            enableOSMSummer_CycleWays = false;
        }
        return enableOSMSummer_CycleWays;
    }   

   /**
    * Lazily loads R.bool.EnableOSMWinter, caching false when it is missing.
    */
   public static boolean enableOSMWinter(){
        try{
            if (enableOSMWinter == null ){
                enableOSMWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMWinter);
            }
        } catch(NotFoundException e){
            enableOSMWinter = false;
        }
        return enableOSMWinter;
    }    

    /**
     * Lazily loads R.bool.EnableSwissTopo, caching false when it is missing.
     */
    public static boolean enableSwissTopo(){
        try{
            if (enableSwissTopo == null ){
                enableSwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo);
            }
        } catch(NotFoundException e){
            enableSwissTopo = false;
        }
        return enableSwissTopo;
    }  

    /**
     * Lazily loads R.bool.EnableSwissTopo_OSM, caching false when it is missing.
     */
    public static boolean enableSwissTopo_OSM(){
        try{
            if (enableSwissTopo_OSM == null ){
                enableSwissTopo_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo_OSM);
            }
        } catch(NotFoundException e){
            enableSwissTopo_OSM = false;
        }
        return enableSwissTopo_OSM;
    }

    /**
     * Reads the resource named EnableOSMSummer_ParcBoundaries, whose spelling differs from the
     * field name; a rename must keep the resource name in sync with both this getter and init().
     */
    public static boolean enableOSMSummerParcBoundaries(){
        try{
            if (enableOSMSummerParcBoundaries == null ){
                enableOSMSummerParcBoundaries = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer_ParcBoundaries);
            }
        } catch(NotFoundException e){
            enableOSMSummerParcBoundaries = false;
        }
        return enableOSMSummerParcBoundaries;
    }  

    /**
     * Reads EnableSwissTopo_ParcBoundaries, whose name likewise differs from the field; false when
     * the resource is absent.
     */
    public static boolean enableSwissTopoParcBoundaries(){
        try{
            if (enableSwissTopoParcBoundaries == null ){
                enableSwissTopoParcBoundaries = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo_ParcBoundaries);
            }
        } catch(NotFoundException e){
            enableSwissTopoParcBoundaries = false;
        }
        return enableSwissTopoParcBoundaries;
    }

    /**
     * Lazily loads R.bool.EnableSwissTopoOfflineSaving, caching false when it is missing.
     */
    public static boolean enableSwissTopoOfflineSaving(){
        try{
            if (enableSwissTopoOfflineSaving == null ){
                enableSwissTopoOfflineSaving = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopoOfflineSaving);
            }
        } catch(NotFoundException e){
            enableSwissTopoOfflineSaving = false;
        }
        return enableSwissTopoOfflineSaving;
    }    

    /**
     * From here on, the getters check for null outside the try and print the stack trace on a
     * missing resource; the cached fallback means the trace appears at most once per flag.
     */
    public static boolean seasonalBackgroundImage() {

        if (seasonalBackgroundImage == null) {
            try {
                seasonalBackgroundImage = MyApplication.getAppContext().getResources().getBoolean(R.bool.seasonal_background_image);
            } catch (NotFoundException e) {
                seasonalBackgroundImage = false;
                e.printStackTrace();
            }
        }
        return seasonalBackgroundImage;
    }

    /**
     * Loads R.bool.include_regionfilter unless init() has already filled the field.
     */
    public static boolean includeRegionFilter() {

        if (includeRegionFilter == null) {
            try {
                includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
            } catch (NotFoundException e) {
                includeRegionFilter  = false;
                e.printStackTrace();
            }   
        }
        return includeRegionFilter;
    }


    /**
     * Loads R.bool.include_whatwherefilter unless init() has already filled the field.
     */
    public static boolean includeWhatWhereFilter() {

        if (includeWhatWhereFilter == null) {
            try {
                includeWhatWhereFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_whatwherefilter);
            } catch (NotFoundException e) {
                includeWhatWhereFilter  = false;
                e.printStackTrace();
            }   
        }
        return includeWhatWhereFilter;
    }


    /**
     * Loads R.bool.include_offline_functionality unless init() has already filled the field.
     */
    public static boolean includeOfflineFunctionality() {

        if (includeOfflineFunctionality == null) {
            try {
                includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
            } catch (NotFoundException e) {
                includeOfflineFunctionality  = false;
                e.printStackTrace();
            }   
        }
        return includeOfflineFunctionality;
    }


    /**
     * Loads R.bool.include_admob unless init() has already filled the field.
     */
    public static boolean includeAdMob() {

        if (includeAdMob == null) {
            try {
                includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
            } catch (NotFoundException e) {
                includeAdMob  = false;
                e.printStackTrace();
            }   
        }
        return includeAdMob;
    }

    /**
     * Loads R.bool.include_augmented_reality unless init() has already filled the field.
     */
    public static boolean includeAugmentedReality() {

        if (includeAugmentedReality == null) {
            try {
                includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
            } catch (NotFoundException e) {
                includeAugmentedReality  = false;
                e.printStackTrace();
            }   
        }
        return includeAugmentedReality;
    }


    /**
     * Loads R.bool.include_audioguide unless init() has already filled the field.
     */
    public static boolean includeAudioGuide() {

        if (includeAudioGuide == null) {
            try {
                includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
            } catch (NotFoundException e) {
                includeAudioGuide  = false;
                e.printStackTrace();
            }   
        }
        return includeAudioGuide;
    }

    /**
     * Loads R.bool.include_videoguide unless init() has already filled the field.
     */
    public static boolean includeVideoGuide() {

        if (includeVideoGuide == null) {
            try {
                includeVideoGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_videoguide);
            } catch (NotFoundException e) {
                includeVideoGuide  = false;
                e.printStackTrace();
            }   
        }
        return includeVideoGuide;
    }

    /**
     * Loads R.bool.SwissTopoOfflineDualDownloadMode; it is cached independently of
     * enableSwissTopoOfflineSaving(), so the two flags are not tied to each other here.
     */
    public static boolean swissTopoOfflineDualDownloadMode(){

    	if (swissTopoOfflineDualDownloadMode == null) {
            try {
            	swissTopoOfflineDualDownloadMode = MyApplication.getAppContext().getResources().getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);
            } catch (NotFoundException e) {
            	swissTopoOfflineDualDownloadMode  = false;
                e.printStackTrace();
            }   
        }
        return swissTopoOfflineDualDownloadMode;
        
    }

    /**
     * Loads R.bool.start_map_at_user_position unless init() has already filled the field.
     */
    public static boolean startMapAtUserPosition() {

        if (startMapAtUserPosition == null) {
            try {
                startMapAtUserPosition = MyApplication.getAppContext().getResources().getBoolean(R.bool.start_map_at_user_position);
            } catch (NotFoundException e) {
                startMapAtUserPosition  = false;
                e.printStackTrace();
            }   
        }
        return startMapAtUserPosition;
    }

    /**
     * Never filled by init(), so the first call reads both string resources and caches the
     * combined result.
     */
    public static boolean supportsTwitter() {

        if (supportsTwitter == null) {
            try {
                // Resources.getString throws NotFoundException when the id has no resource; the
                // catch below then caches false instead of crashing.
                String tk = MyApplication.getAppContext().getResources().getString(R.string.twitter_consumer_key);
                String sk = MyApplication.getAppContext().getResources().getString(R.string.twitter_secret_key);
                // Both strings must be non-empty; if either has length zero the flag is false, and
                // it stays false for the rest of the process.
                supportsTwitter = (tk.length() > 0 && sk.length() > 0);
            } catch (NotFoundException e) {
                supportsTwitter = false;
                e.printStackTrace();
            }   
        }
        return supportsTwitter;
    }

    /**
     * Also left out of init(); it reads one string through Context.getString and caches whether
     * that string is non-empty.
     */
    public static boolean supportsFacebook() {

        if (supportsFacebook == null) {
            try {
                String tk = MyApplication.getAppContext().getString(R.string.facebook_id);
                // No null check precedes length(), unlike hasIntroMessage(); a missing resource is
                // handled only through the NotFoundException catch.
                supportsFacebook = (tk.length() > 0);
            } catch (NotFoundException e) {
                supportsFacebook = false;
                e.printStackTrace();
            }   
        }
        return supportsFacebook;
    }

    /**
     * Loads R.bool.telekom_provider_app unless init() has already filled the field.
     */
    public static boolean telekomProviderApp() {

        if (telekomProviderApp == null) {
            try {
                telekomProviderApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.telekom_provider_app);
            } catch (NotFoundException e) {
                telekomProviderApp  = false;
                e.printStackTrace();
            }   
        }
        return telekomProviderApp;
    }


    /**
     * Loads R.bool.show_adac_exclusive_content unless init() has already filled the field.
     */
    public static boolean showAdacExclusiveContent() {

        if (showAdacExclusiveContent == null) {
            try {
                showAdacExclusiveContent = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_adac_exclusive_content);
            } catch (NotFoundException e) {
                showAdacExclusiveContent  = false;
                e.printStackTrace();
            }   
        }
        return showAdacExclusiveContent;
    }

    /**
     * Loads R.bool.call_delegate_after_asynchronous_updates unless init() has already filled the
     * field.
     */
    public static boolean callDelegateAfterAsynchronousUpdates() {

        if (callDelegateAfterAsynchronousUpdates == null) {
            try {
                callDelegateAfterAsynchronousUpdates = MyApplication.getAppContext().getResources().getBoolean(R.bool.call_delegate_after_asynchronous_updates);
            } catch (NotFoundException e) {
                callDelegateAfterAsynchronousUpdates  = false;
                e.printStackTrace();
            }   
        }
        return callDelegateAfterAsynchronousUpdates;
    }

    /**
     * Loads R.bool.use_black_info_button unless init() has already filled the field.
     */
    public static boolean useBlackInfoButton() {

        if (useBlackInfoButton == null) {
            try {
                useBlackInfoButton = MyApplication.getAppContext().getResources().getBoolean(R.bool.use_black_info_button);
            } catch (NotFoundException e) {
                useBlackInfoButton  = false;
                e.printStackTrace();
            }   
        }
        return useBlackInfoButton;
    }

    /**
     * Returns the integer from R.integer.region_tree; for example, with no such resource the catch
     * stores 1, and every later call returns 1 without another lookup.
     */
    public static int getRegionTreeMode(){
        if (regionTreeMode == null) {
            try {
                regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree);
            } catch (NotFoundException e) {
                regionTreeMode  = 1;
                e.printStackTrace();
            }   
        }
        return  regionTreeMode;
    }

    /**
     * Returns the integer from R.integer.object_list_preselected_item, or 0 when that resource is
     * missing, cached like the boolean flags.
     */
    public static int getObjectListPreselectedItem(){
        if (objectListPreselectedItem == null) {
            try {
                objectListPreselectedItem = MyApplication.getAppContext().getResources().getInteger(R.integer.object_list_preselected_item);
            } catch (NotFoundException e) {
                objectListPreselectedItem  = 0;
                e.printStackTrace();
            }   
        }
        return  objectListPreselectedItem;
    }

    /**
     * Fills caches in advance so later getter calls skip resource access; the getters still work
     * if this is never called, because they load on demand.
     */
    public static void init() {

        try {

            // The assignments run in order inside one try, so the first missing resource stops all
            // later ones; for example, if include_admob is missing, the three filters above are
            // set and every field from includeAdMob onward stays null.
            includeRegionFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_regionfilter);
            includeWhatWhereFilter = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_whatwherefilter);
            includeOfflineFunctionality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_offline_functionality);
            includeAdMob = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_admob);
            includeAugmentedReality = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_augmented_reality);
            includeAudioGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_audioguide);
            includeVideoGuide = MyApplication.getAppContext().getResources().getBoolean(R.bool.include_videoguide);
            seasonalBackgroundImage = MyApplication.getAppContext().getResources().getBoolean(R.bool.seasonal_background_image);
            swissTopoOfflineDualDownloadMode = MyApplication.getAppContext().getResources().getBoolean(R.bool.SwissTopoOfflineDualDownloadMode);
            startMapAtUserPosition = MyApplication.getAppContext().getResources().getBoolean(R.bool.start_map_at_user_position);
            telekomProviderApp = MyApplication.getAppContext().getResources().getBoolean(R.bool.telekom_provider_app);
            showAdacExclusiveContent = MyApplication.getAppContext().getResources().getBoolean(R.bool.show_adac_exclusive_content);
            callDelegateAfterAsynchronousUpdates = MyApplication.getAppContext().getResources().getBoolean(R.bool.call_delegate_after_asynchronous_updates);
            useBlackInfoButton = MyApplication.getAppContext().getResources().getBoolean(R.bool.use_black_info_button);
            // The two integer settings are loaded eagerly here too; if one is missing, this method
            // stores no fallback, so the getter applies 1 or 0 on its next call.
            regionTreeMode = MyApplication.getAppContext().getResources().getInteger(R.integer.region_tree); 
            objectListPreselectedItem = MyApplication.getAppContext().getResources().getInteger(R.integer.object_list_preselected_item);
            
            // The map-layer flags come last, so a failure in any earlier line leaves all of them
            // for their getters to load lazily.
            enableOutdoorActiveSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer);    
            enableOutdoorActiveSummer_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_OSM);
            enableOutdoorActiveSummer_Topo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Topo);    
            enableOutdoorActiveSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_CycleWays);    
            enableOutdoorActiveSummer_HikingWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_HikingWays);
            enableOutdoorActiveSummer_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);    
            enableOutdoorActiveSummer_SwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveSummer_SwissTopo);
            enableOutdoorActiveWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter);    
            enableOutdoorActiveWinter_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_OSM);    
            enableOutdoorActiveWinter_Gradient30Degrees = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
            enableOutdoorActiveWinter_Skiresorts = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOutdoorActiveWinter_Skiresorts);
            enableOSMSummer = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer);
            enableOSMSummer_CycleWays = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer_CycleWays);
            enableOSMWinter = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMWinter);
            enableSwissTopo = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo);
            enableSwissTopo_OSM = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo_OSM);
            enableOSMSummerParcBoundaries = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableOSMSummer_ParcBoundaries);
            enableSwissTopoParcBoundaries = MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopo_ParcBoundaries);
            enableSwissTopoOfflineSaving  =  MyApplication.getAppContext().getResources().getBoolean(R.bool.EnableSwissTopoOfflineSaving);

        } catch (NotFoundException nfe) {
            // The catch only logs; it assigns no fallbacks, so the field that failed and all later
            // fields stay null until their getters retry the lookup.
            Log.e(AppProperties.class, "Error executing AppProperties.init();");
            nfe.printStackTrace();
        }
    }

    /**
     * Lazily decides whether a start message exists by reading the app_start_message string;
     * init() does not load it.
     */
    public static boolean hasIntroMessage() {
        if (hasIntroMessage == null) { 
            try {
                String introMessage = MyApplication.getAppContext().getResources().getString(R.string.app_start_message);
                // True only for a non-null string with at least one character; an empty resource
                // yields false, which is then cached.
                hasIntroMessage = (introMessage != null && introMessage.length() > 0);
            } catch (NotFoundException e) {
                hasIntroMessage = false;
                e.printStackTrace();
            }   
        }
        return hasIntroMessage;
    }


    /**
     * Unlike the flags above, the result is not cached, so each call reflects the network state at
     * that moment.
     */
    public static boolean isNetworkAvailable(){

        // The connectivity service is looked up through the application context on every call
        // rather than kept in a field.
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The existing comment below applies: when there is no active network, this returns null,
        // and the check below then yields false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // isConnectedOrConnecting() is also true while a connection is still being set up, so
            // true does not guarantee that data can flow yet.
            return true;
        }
        return false;
    } 
}
