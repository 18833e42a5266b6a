/*
 * A single type combining the interfaces that the driver, locks and persister require.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Editable;

interface EditableObject extends Editable, EditDriver.Driveable, EditLocks.Lockable, EditPersister.Storable {
}
