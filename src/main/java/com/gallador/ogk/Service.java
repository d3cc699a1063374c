package com.gallador.ogk;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of every service that ServicesManager holds. Each callback does nothing by default;
 * services override the ones they need.
 */
public class Service {
    public void init() {}
    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
