// Stand-in for Google App Indexing's AppIndexApi: start and end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    AppIndexApi() {
    }

    public void start(GoogleApiClient apiClient, Action action) {
    }

    public void end(GoogleApiClient apiClient, Action action) {
    }
}
