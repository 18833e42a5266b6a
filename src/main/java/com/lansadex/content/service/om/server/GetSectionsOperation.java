/*
 * Lists every site section except the community templating section as a MigrationItem. Each item
 * carries the section's UUID, name and workflow definition UUID.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.data.Folder;
import com.lansadex.content.service.om.MigrationItem;
import com.lansadex.content.service.om.client.MigrationSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetSectionsOperation
extends Operation
{

    public GetSectionsOperation(MigrationSession session) {
        super(session);
    }

    protected Object execute()
        throws Exception
    {
        List sections = site.getSections();
        Folder templating = site.getCommunityTemplatingSection();
        if(templating != null)
        {
            Iterator i = sections.iterator();
            // Removes the first section equal to the templating section from the list returned by
            // getSections, then stops.
            do
            {
                if(!i.hasNext())
                    break;
                Object section = i.next();
                if(!section.equals(templating))
                    continue;
                i.remove();
                break;
            } while(true);
        }
        List items = new ArrayList(sections.size());
        MigrationItem item;
        // Each built item is added in the loop's update step, after its fields are set.
        for(Iterator i = sections.iterator(); i.hasNext(); items.add(item))
        {
            Folder section = (Folder)i.next();
            item = new MigrationItem();
            item.setUUID(section.getUUID());
            item.setName(section.getName());
            item.setWorkflowDefUUID(getWorkflowDefUUID(section));
        }

        return items;
    }
}
