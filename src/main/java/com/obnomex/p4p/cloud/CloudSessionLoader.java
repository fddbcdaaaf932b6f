/*
 * Returns a CloudManager for the current settings. It reads the service and content URLs from the
 * main config and the app and SSO ids from Session. A manager whose ids both still match is synced
 * and returned as is. Otherwise a new manager is built over a storage directory named from the
 * ids, filled from the old one when an anonymous session gains an SSO id, and then started. Any
 * throwable is reported and the method returns null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;

import java.io.File;

public final class CloudSessionLoader {

    /**
     * Reloads CM based on old session and current settings.
     * @return new CM if your old one was replaced, the same old session, or null on error.
     */
    public static CloudManager refreshSession(CloudManager session) {
        try {

            com.obnomex.p4p.appconfig.AppConfig cfg = App.getInstance().getState().getMainJson();
            String baseUrl = cfg.getParameter("PITCService");

            // A trailing slash is ensured so later path joins stay well formed; a value ending in
            // "api" becomes "api/", while "api/" is left unchanged.
            if (!baseUrl.endsWith("/"))	{
                baseUrl = baseUrl + "/";
            }

            String downloadUrl = cfg.getParameter("PITCContentUrl");

            if(!downloadUrl.endsWith("/")) {
                downloadUrl = downloadUrl + "/";
            }

            // If newAppId is null, session.getAppId().equals(newAppId) is false, so a null app id
            // always leads to a new manager.
            String newAppId  = Session.getInstance().getString(11, null);
            String newSsoId  = Session.getInstance().getString(15, null);

            // exists session & settings are the same?
            if (session != null && session.getAppId().equals(newAppId) && (
                    (newSsoId == null && session.getSsoId() == null)
                    || (newSsoId != null && newSsoId.equals(session.getSsoId()))
            )) {
                // Reuse only triggers a sync; no new directory or manager is created.
                session.sync();
                return session;
            }

            File sdCard = App.getInstance().getExternalDir();
            // The directory is "cm" plus the md5 of (SSO id, or app id when there is none) joined
            // with AppConfig's base URL, so each account and server pair gets its own directory.
            String dirname = "cm"+ Session.md5((newSsoId == null ? newAppId : newSsoId) + AppConfig.instance.getBaseUrl());
            File storageDir = new File(sdCard, dirname);

            if(!storageDir.exists()) {
                storageDir.mkdirs();
            }
            String decryptKey = AppConfig.instance.key3;

            CloudManager newSession = new CloudManager(storageDir, AppConfig.instance.udidSuffix, decryptKey, baseUrl, downloadUrl, newAppId, newSsoId);

            // are we merging?
            if (   session != null
                && session.getAppId().equals(newSession.getAppId())
                && session.getSsoId() == null && newSession.getSsoId() != null
            ) {
                // move the old session's data into the new SSO session
                newSession.mergeToSso(session);
            }

            // Any merge runs before startInit, so the new manager starts with the old data already
            // moved in.
            newSession.startInit();
            return newSession;

        } catch(Throwable error) {
            // Even Errors are caught here and reported without a session, and the caller then
            // receives null.
            CloudError.sendException(null, error);
        }
        return null;
    }

}
