package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

/**
 * Definition of the RDBMS API: the data access objects of each item kind, the current user and
 * the directory lookups.
 */
public interface RdbmsApi
  {
  public RdbmsType getType(Class typeClass);

  public RdbmsAccountUsers getAccountUsers();

  public RdbmsAccountGroups getAccountGroups();

  public RdbmsEditLocks getEditLocks();

  public RdbmsFolders getFolders();

  public RdbmsPortalUsers getPortalUsers();

  public RdbmsPortalGroups getPortalGroups();

  public RdbmsPortal getPortal();

  public RdbmsUniqueIds getUniqueIds();

  public RdbmsWorkflowItems getWorkflowItems();

  public RdbmsWorkflowItemTemplates getWorkflowItemTemplates();

  public RdbmsTemplates getTemplates();

  public RdbmsContentTypes getContentTypes();

  public RdbmsContentItems getContentItems();

  public RdbmsScheduleItems getScheduleItems();

  public RdbmsEnumerations getEnumerations();

  public RdbmsPortletConfigs getPortletConfigs();

  public RdbmsCommPortletConfigs getCommPortletConfigs();

  public RdbmsSearchIndexFailures getSearchIndexFailures();

  public RdbmsDirectory getDirectory();

  public RdbmsVersions getVersions();

  public RdbmsActiveVersions getActiveVersions();

  public RdbmsArchivedVersions getArchivedVersions();

  public RdbmsVersionEvents getVersionEvents();

  public RdbmsSecurities getSecurities();

  /**
   * Sets the current user; null clears it.
   */
  public void setCurrentUser(DbAccountUser currentUser);

  public DbAccountUser getCurrentUser();

  /**
   * This limit is set by the implementation rather than fixed in this interface.
   */
  public int getMaxNameLength();

  /**
   * Three lookups of one directory entry: by id, by created UUID, or by folder, item type and
   * name.
   */
  public DbDirectoryContent selectDirectoryContent(int directoryId)
    throws DataException;

  public DbDirectoryContent selectDirectoryContent(String createdUUID)
    throws DataException;

  public DbDirectoryContent selectDirectoryContentByName(int folderId, int itemType, String itemName)
    throws DataException;

  /**
   * Ids and UUIDs of the items the schema seeds or the program creates with fixed ids; the ids
   * of 1000 and below are reserved for them.
   */
  final class SystemIds
    {
    /**
     * Means "no id"; it is not a predefined id, so getPredefinedUUID(INVALID) throws.
     */
    public static final int INVALID = -1;

    public static final int ADMINISTRATOR = 1;
    public static final String ADMINISTRATOR_UUID = "6A8EB3B6-EFCC-4B21-8550-8D95A8021D2A";
    public static final int SYSTEM_FOLDER = 3;
    public static final String SYSTEM_FOLDER_UUID = "163C0D8A-1FCA-43B8-A84F-8EE8BCCA1D92";
    public static final int CONTENT_FOLDER = 4;
    public static final String CONTENT_FOLDER_UUID = "8AC3A35A-2935-43A9-AF12-0EBFFD60BA36";
    public static final int SECURITY_FOLDER = 5;
    public static final String SECURITY_FOLDER_UUID = "D7278434-1E03-44F7-B0F8-77BFC1C185D5";
    public static final int SCHEDULES_FOLDER = 6;
    public static final String SCHEDULES_FOLDER_UUID = "F17AFCA0-9011-4E3E-9F8B-CACEEC9DDDCF";
    public static final int SETTINGS_FOLDER = 9;
    public static final String SETTINGS_FOLDER_UUID = "7166697A-4265-4705-A40D-FA12242E94F0";
    public static final int WORKFLOW_FOLDER = 20;
    public static final String WORKFLOW_FOLDER_UUID = "A168B091-BEA5-457D-A959-950635088359";
    public static final int DEFINITIONS_FOLDER = 30;
    public static final String DEFINITIONS_FOLDER_UUID = "9D4CBFED-B98F-440B-B70E-4E298372879D";
    public static final int FILE_TYPE = 31;
    public static final String FILE_TYPE_UUID = "14FBBE5F-F70D-4808-977F-A64E5F3C76D2";
    public static final int IMAGE_TYPE = 32;
    public static final String IMAGE_TYPE_UUID = "44B7E41E-6A01-41B4-838A-102A082C6009";
    public static final int TEXT_TYPE = 33;
    public static final String TEXT_TYPE_UUID = "2792E37B-673E-4CBE-B11D-1AEEB729C047";
    public static final int NULL_TYPE = 34;
    public static final String NULL_TYPE_UUID = "2E8763B2-3DB6-43A2-9C85-FC46C5CE2577";
    public static final int LOG_TYPE = 35;
    public static final String LOG_TYPE_UUID = "7AD336C6-A84C-4BA0-8B06-A4D06743199E";
    public static final int COMMUNITY_TEMPLATING_FOLDER = 36;
    public static final String COMMUNITY_TEMPLATING_FOLDER_UUID = "8C3D101F-D7F2-48FC-894E-F8DB125092EE";
    public static final int PORTLETCONFIGS_FOLDER = 38;
    public static final String PORTLETCONFIGS_FOLDER_UUID = "DD69B22E-6140-42B4-B19D-D37282E9C02C";
    public static final int DEFAULT_PROPERTY_VALUE_FOLDER = 39;
    public static final String DEFAULT_PROPERTY_VALUE_FOLDER_UUID = "9B4A1E5B-6790-4864-8790-D78ED9F2E282";
    public static final int TEMP_FOLDER = 40;
    public static final String TEMP_FOLDER_UUID = "9B6AA9F2-080F-4580-9276-33CA15EDBEC1";
    /**
     * The root folder has the highest reserved id; ids above 1000 are free for other items.
     */
    public static final int ROOT_FOLDER = 1000;
    public static final String ROOT_FOLDER_UUID = "215B8566-D14F-4B8F-864B-45398D7640AB";

    /**
     * Parallel to PREDEFINED_UUIDS: the UUID at index i belongs to the id at index i. For example,
     * SETTINGS_FOLDER (9) sits at index 5 in both arrays. A new predefined item must be added to
     * both at the same position.
     */
    private static final int[] PREDEFINED_IDS = {
      ADMINISTRATOR, SYSTEM_FOLDER, CONTENT_FOLDER, SECURITY_FOLDER, SCHEDULES_FOLDER, SETTINGS_FOLDER,
      WORKFLOW_FOLDER, DEFINITIONS_FOLDER, FILE_TYPE, IMAGE_TYPE, TEXT_TYPE, NULL_TYPE, LOG_TYPE,
      COMMUNITY_TEMPLATING_FOLDER, PORTLETCONFIGS_FOLDER, DEFAULT_PROPERTY_VALUE_FOLDER, TEMP_FOLDER,
      ROOT_FOLDER };

    private static final String[] PREDEFINED_UUIDS = {
      ADMINISTRATOR_UUID, SYSTEM_FOLDER_UUID, CONTENT_FOLDER_UUID, SECURITY_FOLDER_UUID,
      SCHEDULES_FOLDER_UUID, SETTINGS_FOLDER_UUID, WORKFLOW_FOLDER_UUID, DEFINITIONS_FOLDER_UUID,
      FILE_TYPE_UUID, IMAGE_TYPE_UUID, TEXT_TYPE_UUID, NULL_TYPE_UUID, LOG_TYPE_UUID,
      COMMUNITY_TEMPLATING_FOLDER_UUID, PORTLETCONFIGS_FOLDER_UUID, DEFAULT_PROPERTY_VALUE_FOLDER_UUID,
      TEMP_FOLDER_UUID, ROOT_FOLDER_UUID };

    /**
     * Returns the UUID of a predefined item.
     * @exception IllegalArgumentException the id is not that of a predefined item
     */
    public static String getPredefinedUUID(int id)
      {
      // A linear scan over 18 entries, run on each call.
      for (int i = 0; i < PREDEFINED_IDS.length; i++)
        {
        if (PREDEFINED_IDS[i] == id)
          return PREDEFINED_UUIDS[i];
        }
      // Gaps in the reserved range, such as ids 2, 7 or 8, also end here.
      throw new IllegalArgumentException("No predefined UUID for id " + id);
      }

    /**
     * Schedule operation types (DbScheduleItem.operationType); INVALID means none.
     */
    public static final class Operation
      {
      /**
       * Values of DbScheduleItem.operationType; SystemIds.INVALID (-1) marks an item with no
       * operation.
       */
      public static final int PUBLISH = 0;
      public static final int EXPIRE = 1;

      /**
       * These classes hold only constants and are never instantiated.
       */
      private Operation()
        {
        }
      }

    private SystemIds()
      {
      }
    }
  }
