/*
 * Keeps one shared list of Service objects and passes each activity lifecycle call and activity
 * result to every one of them in the order they were added.
 */
package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class ServicesManager {
    public static ServicesManager instance = new ServicesManager();

    public static ServicesManager getInstance() {
        return instance;
    }



    public ArrayList<Service> services;

    public ServicesManager() {
        services = new ArrayList<Service>();
    }

    /**
     * init runs before the service is listed, so it gets no lifecycle calls until init has
     * finished.
     */
    public void addService(Service service) {
        service.init();
        services.add(service);
    }

    /**
     * Returns the first registered service that is an instance of the class, including a subclass,
     * or null when none is.
     */
    public <T extends Service> T getService(Class<T> service) {
        for (Service innerService : services) {
            if (service.isInstance(innerService))
                return (T)innerService;
        }
        return null;
    }

    /**
     * Every service sees every result and must ignore request codes that aren't its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for(Service service : services)
            service.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        for(Service service : services)
            service.onCreate(savedInstanceState);
    }
    public void onDestroy()
    {
        for(Service service : services)
            service.onDestroy();
    }
    public void onPause()
    {
        for(Service service : services)
            service.onPause();
    }
    public void onResume()
    {
        for(Service service : services)
            service.onResume();
    }
    public void onSaveInstanceState(Bundle outState)
    {
        for(Service service : services)
            service.onSaveInstanceState(outState);
    }
    public void onStart()
    {
        for(Service service : services)
            service.onStart();
    }
    public void onStop()
    {
        for(Service service : services)
            service.onStop();
    }
}
