/*
 * Routes each kind of listener to the one observer that serves that kind of event. The constructor
 * builds all fifteen observers up front, passing the Context to those that take one. Each register
 * or unregister overload is chosen at compile time from the listener's declared type and forwards
 * to the matching observer. The alias methods further down only call those overloads, and clear
 * empties every observer. SessionListener is served by phoneStateEvents, whose name does not match
 * the listener's.
 */
package com.tm.listener;

import android.content.Context;

public class ListenerRegistry {

    /**
     * Every field is replaced in the constructor, so none is null once construction finishes, and
     * no method here null-checks them.
     */
    private SignalStrengthObserver signalStrengthObserver = null;
    private CellInfoObserver cellInfoObserver = null;
    private WifiObserver wifiObserver = null;
    private AudioModeObserver audioModeObserver = null;
    private SubscriptionObserver subscriptionObserver = null;
    private DataActivityObserver dataActivityObserver = null;
    private CellLocationObserver cellLocationObserver = null;
    private VolteObserver volteObserver = null;
    private PowerManagerObserver powerManagerObserver = null;
    private BatteryObserver batteryObserver = null;
    private PhoneStateEvents phoneStateEvents = null;
    private RoamingObserver roamingObserver = null;
    private DataConnectionObserver dataConnectionObserver = null;
    private PackageObserver packageObserver = null;
    private BackgroundRestrictionObserver backgroundRestrictionObserver= null;

    /**
     * Every observer is built here, even for kinds that are never registered; RoamingObserver, for
     * one, does nothing until its first listener arrives, because its subscriptions happen in
     * startListening.
     */
    @SuppressWarnings("all")
    public ListenerRegistry(Context context) {
        signalStrengthObserver = new SignalStrengthObserver();
        cellInfoObserver = new CellInfoObserver();
        wifiObserver = new WifiObserver(context);
        subscriptionObserver = new SubscriptionObserver();
        audioModeObserver = new AudioModeObserver();
        dataActivityObserver = new DataActivityObserver();
        cellLocationObserver = new CellLocationObserver();
        volteObserver = new VolteObserver(context);
        powerManagerObserver = new PowerManagerObserver(context);
        batteryObserver = new BatteryObserver(context);
        phoneStateEvents = new PhoneStateEvents(context);
        roamingObserver = new RoamingObserver();
        dataConnectionObserver = new DataConnectionObserver();
        packageObserver = new PackageObserver(context);
        backgroundRestrictionObserver = new BackgroundRestrictionObserver(context);
    }

    /**
     * Package-private, as is the cell location pair, so only classes in com.tm.listener can
     * subscribe to signal strength or cell location.
     */
    void register(SignalStrengthListener signalStrengthListener) {
        signalStrengthObserver.register(signalStrengthListener);
    }

    void unregister(SignalStrengthListener signalStrengthListener) {
        signalStrengthObserver.unregister(signalStrengthListener);
    }

    public void register(CellListener cellListener) { cellInfoObserver.register(cellListener);
    }

    public void unregister(CellListener cellListener) {
        cellInfoObserver.unregister(cellListener);
    }

    public void register(WifiListener wifiListener) { wifiObserver.register(wifiListener);
    }

    public void unregister(WifiListener wifiListener) {
        wifiObserver.unregister(wifiListener);
    }

    /**
     * Subscription, Volte and BackgroundRestriction listeners have a register overload but no
     * unregister overload here, so clear() is the only way this class removes them.
     */
    public void register(SubscriptionListener subscriptionListener) { subscriptionObserver.register(subscriptionListener); }

    public void register(AudioModeListener audioModeListener) { audioModeObserver.register(audioModeListener); }

    public void unregister(AudioModeListener audioModeListener){
        audioModeObserver.unregister(audioModeListener);
    }

    public void register(DataActivityListener dataActivityListener) { dataActivityObserver.register(dataActivityListener); }

    public void unregister(DataActivityListener dataActivityListener) {
        dataActivityObserver.unregister(dataActivityListener);
    }

    void register(CellLocationListener cellLocationListener) { cellLocationObserver.register(cellLocationListener); }

    void unregister(CellLocationListener cellLocationListener) {
        cellLocationObserver.unregister(cellLocationListener);
    }

    public void register(VolteListener volteListener) { volteObserver.register(volteListener); }

    public void register(PowerManagerListener powerManagerListener) { powerManagerObserver.register(powerManagerListener); }

    public void unregister(PowerManagerListener powerManagerListener) { powerManagerObserver.unregister(powerManagerListener); }

    public void register(BatteryListener batteryListener) { batteryObserver.register(batteryListener); }

    public void unregister(BatteryListener batteryListener){
    	batteryObserver.unregister(batteryListener);
    }

    /**
     * SessionListener goes to phoneStateEvents, which calls it on screen-on and screen-off
     * broadcasts with the display state read at that moment.
     */
    public void register(SessionListener sessionListener) { phoneStateEvents.register(sessionListener); }

    public void unregister(SessionListener sessionListener) {
        phoneStateEvents.unregister(sessionListener);
    }

    /**
     * RoamingObserver is an Observable: a null listener is ignored, a repeated one is kept once,
     * and the first one makes it subscribe to cell, battery and session events on CoreMediator's
     * registry.
     */
    public void register(RoamingListener listener) { roamingObserver.register(listener); }

    /**
     * Removing the last roaming listener unsubscribes RoamingObserver from those events again; an
     * unregister that leaves the list empty runs that step even if the listener was never there.
     */
    public void unregister(RoamingListener listener) { roamingObserver.unregister(listener); }

    public void register(DataConnectionListener listener) { dataConnectionObserver.register(listener); }

    public void unregister(DataConnectionListener listener) { dataConnectionObserver.unregister(listener); }

    public void register(PackageListener listener) { packageObserver.register(listener); }

    public void unregister(PackageListener listener) { packageObserver.unregister(listener); }

    public void register(BackgroundRestrictionListener listener) { backgroundRestrictionObserver.register(listener); }

    /*
     * The names callers use for the register and unregister overloads above.
     */
    void addSignalStrengthListener(SignalStrengthListener listener) { register(listener); }

    void removeSignalStrengthListener(SignalStrengthListener listener) { unregister(listener); }

    void addCellLocationListener(CellLocationListener listener) { register(listener); }

    void removeCellLocationListener(CellLocationListener listener) { unregister(listener); }

    /**
     * addListener, registerListener, addCellListener and registerCellListener all reach
     * cellInfoObserver, so a listener added under one name can be removed under any of the
     * matching remove or unregister names.
     */
    public void addListener(CellListener listener) { register(listener); }

    public void removeListener(CellListener listener) { unregister(listener); }

    public void registerListener(CellListener listener) { register(listener); }

    public void unregisterListener(CellListener listener) { unregister(listener); }

    public void addCellListener(CellListener listener) { register(listener); }

    public void removeCellListener(CellListener listener) { unregister(listener); }

    public void registerCellListener(CellListener listener) { register(listener); }

    public void unregisterCellListener(CellListener listener) { unregister(listener); }

    /**
     * The addListener overloads resolve by the argument's static type; an object implementing
     * several listener types, such as RoamingObserver, matches more than one overload and needs a
     * cast.
     */
    public void addListener(WifiListener listener) { register(listener); }

    public void removeListener(WifiListener listener) { unregister(listener); }

    public void addWifiListener(WifiListener listener) { register(listener); }

    /**
     * Some kinds have only a register-style alias, for example Subscription, PowerManager, Battery
     * and Roaming; removal for those goes through the unregister overload where one exists,
     * otherwise through clear().
     */
    public void registerListener(SubscriptionListener listener) { register(listener); }

    public void addAudioModeListener(AudioModeListener listener) { register(listener); }

    public void removeAudioModeListener(AudioModeListener listener) { unregister(listener); }

    public void addVolteListener(VolteListener listener) { register(listener); }

    public void registerListener(PowerManagerListener listener) { register(listener); }

    public void registerBatteryListener(BatteryListener listener) { register(listener); }

    public void addListener(SessionListener listener) { register(listener); }

    public void removeListener(SessionListener listener) { unregister(listener); }

    public void registerListener(SessionListener listener) { register(listener); }

    public void unregisterListener(SessionListener listener) { unregister(listener); }

    public void registerListener(RoamingListener listener) { register(listener); }

    public void addListener(DataConnectionListener listener) { register(listener); }

    public void removeListener(DataConnectionListener listener) { unregister(listener); }

    public void addListener(PackageListener listener) { register(listener); }

    public void removeListener(PackageListener listener) { unregister(listener); }

    public void registerListener(PackageListener listener) { register(listener); }

    public void unregisterListener(PackageListener listener) { unregister(listener); }

    /**
     * Clear all registered observables.
     */
    public void clear() {
        // Each observer is emptied in turn; for an Observable this also calls stopListening, even
        // when it had no listeners.
        signalStrengthObserver.clear();
        cellInfoObserver.clear();
        wifiObserver.clear();
        subscriptionObserver.clear();
        audioModeObserver.clear();
        dataActivityObserver.clear();
        cellLocationObserver.clear();
        volteObserver.clear();
        powerManagerObserver.clear();
        batteryObserver.clear();
        phoneStateEvents.clear();
        // Clearing roamingObserver makes it unregister itself from CoreMediator's registry; if
        // that is this registry, its cell, battery and session observers were already cleared
        // above, and the removal finds nothing.
        roamingObserver.clear();
        dataConnectionObserver.clear();
        packageObserver.clear();
        backgroundRestrictionObserver.clear();

    }

}
