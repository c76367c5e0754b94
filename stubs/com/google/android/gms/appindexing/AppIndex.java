// Stand-in for Google App Indexing's AppIndex: API is a placeholder for GoogleApiClient.Builder
// and AppIndexApi.start/end do nothing; nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
