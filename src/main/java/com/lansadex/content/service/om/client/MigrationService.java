/*
 * Declares the synchronous operations that a migration client forwards to; each takes the
 * MigrationSession carrying the user ID, and the ID returned by exportItems is what checkItems and
 * importItems later take.
 */
package com.lansadex.content.service.om.client;

import com.lansadex.content.service.om.MigrationException;

import java.util.List;

/**
 *  The synchronous interface to an object migration (OM) services.
 */

public interface MigrationService
{

  void      touch(MigrationSession session) throws MigrationException;

  List      getSections(MigrationSession session) throws MigrationException;

  String    exportItems(MigrationSession session, List exports) throws MigrationException;

  List      checkItems(MigrationSession session, String exportId) throws MigrationException;

  void      importItems(MigrationSession session, String exportId, List import_, boolean overwrite) throws MigrationException;

}
