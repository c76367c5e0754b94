// Stand-in for Google App Indexing's Action: holds nothing and is never sent anywhere.
package com.google.android.gms.appindexing;

public class Action {

    private Action() {
    }

    public static class Builder {

        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
