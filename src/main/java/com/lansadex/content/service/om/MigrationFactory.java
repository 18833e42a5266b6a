/*
 * Creates the ObjectMigration implementation, which is always a MigrationClient built from the
 * given property map. Keys holds string constants, each equal to its own name, for use as keys in
 * that map.
 */
package com.lansadex.content.service.om;

import com.lansadex.content.service.om.client.MigrationClient;

import java.util.Map;

public class MigrationFactory {

    public static ObjectMigration getInstance(Map props) throws MigrationException {
        return new MigrationClient(props);
    }

    public interface Keys {
        public String BASE_URL = "BASE_URL";
        public String PORTAL_NAME = "PORTAL_NAME";
        public String USER_ID = "USER_ID";
        public String PORTAL_PASSWORD = "PORTAL_PASSWORD";
    }

}
