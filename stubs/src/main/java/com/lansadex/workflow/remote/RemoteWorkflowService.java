// Stand-in for the workflow server's service API (outside product, not available): the in-memory
// workflow server of this JVM. It keeps linear process definitions, process instances, resources
// and sessions; callers get copies, as from a remote server.
//
// Definitions come from createDefinition/saveDefinition, importDefinition, and at the first
// connection from the file named by the system property com.lansadex.workflow.definitions, by
// default workflow-definitions.xml beside the file named by com.lansadex.configFile; its root holds
// <workflowProcess> elements in the form exportDefinition writes.
package com.lansadex.workflow.remote;

import com.lansadex.hydrogen.identifier.ObjectId;
import com.lansadex.hydrogen.identifier.Uuid;
import com.lansadex.hydrogen.security.auth.ServiceTicket;
import com.lansadex.workflow.definition.Activities;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.Participant;
import com.lansadex.workflow.definition.Participants;
import com.lansadex.workflow.definition.ResultSignature;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.enactment.ProcessData;
import com.lansadex.workflow.enactment.WfActivities;
import com.lansadex.workflow.enactment.WfActivity;
import com.lansadex.workflow.enactment.WfAssignment;
import com.lansadex.workflow.enactment.WfAssignments;
import com.lansadex.workflow.enactment.WfExecutionObject.State;
import com.lansadex.workflow.enactment.WfProcess;
import com.lansadex.workflow.exceptions.AlreadyAcceptedException;
import com.lansadex.workflow.exceptions.ConnectionException;
import com.lansadex.workflow.exceptions.InvalidDataException;
import com.lansadex.workflow.exceptions.InvalidProcessNameException;
import com.lansadex.workflow.exceptions.NotAssignedException;
import com.lansadex.workflow.exceptions.ObjectNotFoundException;
import com.lansadex.workflow.exceptions.WorkflowRuntimeException;
import com.lansadex.workflow.resource.ResourceType;
import com.lansadex.workflow.resource.WorkflowResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RemoteWorkflowService
{
    /**
     * The role that each process fills with the user who created it.
     */
    private static final ObjectId CREATOR_ROLE_ID = new ObjectId("6611e2f6-17ef-11d9-a17f-000a959cf346");

    private final Set tickets = new HashSet();
    private final Map resources = new LinkedHashMap();
    private final Map definitions = new LinkedHashMap();
    private final Map processes = new LinkedHashMap();
    private boolean loaded;

    RemoteWorkflowService()
    {
        resources.put(CREATOR_ROLE_ID, new WorkflowResource(CREATOR_ROLE_ID, ResourceType.ROLE, 0, "Creator", null));
    }

    synchronized ServiceTicket connect(int portalUserId) throws ConnectionException
    {
        if (!loaded)
        {
            loadDefinitions();
            loaded = true;
        }
        ServiceTicket ticket = new ServiceTicket(portalResource(ResourceType.HUMAN, portalUserId).getResourceId());
        tickets.add(ticket);
        return ticket;
    }

    synchronized void disconnect(ServiceTicket ticket)
    {
        tickets.remove(ticket);
    }

    // ---- resources

    public synchronized WorkflowResource findPortalUser(ServiceTicket ticket, int portalId)
    {
        user(ticket);
        return copy(portalResource(ResourceType.HUMAN, portalId));
    }

    public synchronized WorkflowResource findPortalGroup(ServiceTicket ticket, int portalId)
    {
        user(ticket);
        return copy(portalResource(ResourceType.ORGANIZATIONAL_UNIT, portalId));
    }

    public synchronized WorkflowResource findUser(ServiceTicket ticket, ObjectId id) throws ObjectNotFoundException
    {
        user(ticket);
        WorkflowResource resource = (WorkflowResource) resources.get(id);
        if (resource == null) throw new ObjectNotFoundException("no resource " + id);
        return copy(resource);
    }

    // ---- definitions

    public synchronized WorkflowProcess.Key createDefinition(ServiceTicket ticket, String name, String description)
        throws InvalidProcessNameException
    {
        WorkflowProcess definition = new WorkflowProcess(new WorkflowProcess.Key(newId()), name, description);
        definition.getRedefinableHeader().getResponsibles().newParticipant(user(ticket));
        Activity start = Activity.Factory.getInstance(Uuid.Factory.newObjectId());
        start.setName("Submit");
        start.setResultSignature(new ResultSignature());
        start.getResultSignature().addName("approve");
        start.getParticipants().newParticipant((WorkflowResource) resources.get(CREATOR_ROLE_ID));
        definition.setActivities(new Activities(Collections.singletonList(start)));
        store(definition);
        return definition.getId();
    }

    public synchronized void saveDefinition(ServiceTicket ticket, WorkflowProcess definition)
        throws InvalidDataException, InvalidProcessNameException
    {
        user(ticket);
        if (definition == null) throw new InvalidDataException("no definition");
        store(copy(definition));
    }

    public synchronized WorkflowProcess findDefinition(ServiceTicket ticket, WorkflowProcess.Key id)
        throws ObjectNotFoundException
    {
        user(ticket);
        return copy(definition(id));
    }

    public synchronized String exportDefinition(ServiceTicket ticket, WorkflowProcess.Key id)
        throws ObjectNotFoundException
    {
        user(ticket);
        return toXml(definition(id)).asXML();
    }

    public synchronized void importDefinition(ServiceTicket ticket, String xml)
        throws InvalidDataException, InvalidProcessNameException
    {
        user(ticket);
        try
        {
            store(fromXml(DocumentHelper.parseText(xml).getRootElement()));
        }
        catch (DocumentException e)
        {
            throw new InvalidDataException("not a definition: " + e.getMessage());
        }
    }

    // ---- processes

    public synchronized WfProcess.Key createProcess(ServiceTicket ticket, WorkflowProcess.Key definitionId,
        String subject)
        throws ObjectNotFoundException, InvalidDataException
    {
        WorkflowResource user = user(ticket);
        WorkflowProcess definition = definition(definitionId);
        if (definition.getState() != WorkflowProcess.State.ENABLED)
            throw new InvalidDataException("definition " + definitionId + " is not enabled");
        if (!definition.getActivities().iterator().hasNext())
            throw new InvalidDataException("definition " + definitionId + " has no activities");
        WfProcess process = new WfProcess(new WfProcess.Key(newId()), subject, definition, user.getResourceId());
        processes.put(process.getId(), process);
        return process.getId();
    }

    public synchronized void startProcess(ServiceTicket ticket, WfProcess.Key id)
        throws ObjectNotFoundException, InvalidDataException
    {
        user(ticket);
        WfProcess process = process(id);
        if (process.getState() != State.OPEN_NOT_RUNNING_NOT_STARTED)
            throw new InvalidDataException("process " + id + " has been started");
        process.setState(State.OPEN_RUNNING);
        begin(process, process.getActivities().first(), null);
    }

    public synchronized WfProcess findProcess(ServiceTicket ticket, WfProcess.Key id) throws ObjectNotFoundException
    {
        user(ticket);
        return copy(process(id));
    }

    public synchronized void deleteProcess(ServiceTicket ticket, WfProcess.Key id) throws ObjectNotFoundException
    {
        user(ticket);
        if (processes.remove(id) == null) throw new ObjectNotFoundException("no process " + id);
    }

    public synchronized ProcessData findContext(ServiceTicket ticket, WfProcess.Key id) throws ObjectNotFoundException
    {
        user(ticket);
        return copy(process(id).getContext());
    }

    public synchronized void saveContext(ServiceTicket ticket, WfProcess.Key id, ProcessData data)
        throws ObjectNotFoundException, InvalidDataException
    {
        user(ticket);
        WfProcess process = process(id);
        if (data == null) throw new InvalidDataException("no process data");
        process.setContext(copy(data));
    }

    /**
     * The activities of a process, or null when there is no such process.
     */
    public synchronized WfActivities findActivities(ServiceTicket ticket, WfProcess.Key id)
    {
        user(ticket);
        WfProcess process = (WfProcess) processes.get(id);
        return process == null ? null : copy(process.getActivities());
    }

    // ---- activities

    /**
     * The activity, or null when there is none with this id.
     */
    public synchronized WfActivity findActivity(ServiceTicket ticket, WfActivity.Key id)
    {
        user(ticket);
        return copy(activity(id));
    }

    /**
     * The user takes a running activity assigned to them or to a group (the stand-in knows no
     * group members, so any user may take a group's activity).
     */
    public synchronized WfActivity accept(ServiceTicket ticket, WfActivity.Key id)
        throws ObjectNotFoundException, AlreadyAcceptedException, NotAssignedException
    {
        WorkflowResource user = user(ticket);
        WfActivity activity = runningActivity(id);
        WfAssignment accepted = activity.getAssignments().getAssignmentsInState(WfAssignment.State.ACCEPTED).first();
        if (accepted != null)
        {
            if (accepted.getAssignee().getResourceId().equals(user.getResourceId())) return copy(activity);
            throw new AlreadyAcceptedException("activity " + id + " is accepted by "
                + accepted.getAssignee().getResourceName());
        }
        boolean assigned = false;
        List assignments = new ArrayList();
        for (Iterator i = activity.getAssignments().iterator(); i.hasNext(); )
        {
            WfAssignment assignment = (WfAssignment) i.next();
            WorkflowResource assignee = assignment.getAssignee();
            if (assignee.getResourceId().equals(user.getResourceId())) assigned = true;
            else assignments.add(assignment);
            if (assignee.getResourceType() == ResourceType.ORGANIZATIONAL_UNIT) assigned = true;
        }
        if (!assigned)
            throw new NotAssignedException("activity " + id + " is not assigned to " + user.getResourceName());
        assignments.add(0, new WfAssignment(user, WfAssignment.State.ACCEPTED));
        activity.setAssignments(new WfAssignments(assignments));
        return copy(activity);
    }

    /**
     * Ends the activity the user has accepted: "approve" (or "approve-auto") starts the next
     * activity or, after the last, completes the process; "reject" starts the previous one.
     */
    public void saveActivityResult(ServiceTicket ticket, WfActivity.Key id, ProcessData result)
        throws ObjectNotFoundException, NotAssignedException, InvalidDataException
    {
        saveActivityResultOverride(ticket, id, result, null);
    }

    /**
     * As saveActivityResult, with the activity that follows assigned to the given resource only.
     */
    public synchronized void saveActivityResultOverride(ServiceTicket ticket, WfActivity.Key id, ProcessData result,
        WorkflowResource assignee) throws ObjectNotFoundException, NotAssignedException, InvalidDataException
    {
        WorkflowResource user = user(ticket);
        WfActivity activity = runningActivity(id);
        WfAssignment accepted = activity.getAssignments().getAssignmentsInState(WfAssignment.State.ACCEPTED).first();
        if (accepted == null || !accepted.getAssignee().getResourceId().equals(user.getResourceId()))
            throw new NotAssignedException("activity " + id + " is not accepted by " + user.getResourceName());
        String outcome = isTrue(result, "approve") || isTrue(result, "approve-auto") ? "approve"
            : isTrue(result, "reject") ? "reject" : null;
        if (outcome == null) throw new InvalidDataException("the result neither approves nor rejects");
        if (activity.getResultSignature() != null && !activity.getResultSignature().containsName(outcome))
            throw new InvalidDataException("activity " + activity.getName() + " cannot end with " + outcome);
        WfProcess process = process(activity.getContainerId());
        int step = outcome.equals("reject") ? -1 : 1;
        WfActivity next = process.getActivities().getAtDisplayOrder(activity.getDisplayOrder() + step);
        if (next == null && step < 0)
            throw new InvalidDataException("activity " + activity.getName() + " has no activity before it");
        activity.setState(State.CLOSED_COMPLETED);
        if (next == null) process.setState(State.CLOSED_COMPLETED);
        else begin(process, next, assignee);
    }

    public synchronized void abortActivity(ServiceTicket ticket, WfActivity.Key id) throws ObjectNotFoundException
    {
        user(ticket);
        runningActivity(id).setState(State.CLOSED_ABORTED);
    }

    public void startActivity(ServiceTicket ticket, WfActivity.Key id)
        throws ObjectNotFoundException, InvalidDataException
    {
        startActivityOverride(ticket, id, null);
    }

    /**
     * Starts the activity of a running process that has no running activity, assigned to the given
     * resource only, or to its participants when none is given.
     */
    public synchronized void startActivityOverride(ServiceTicket ticket, WfActivity.Key id, WorkflowResource assignee)
        throws ObjectNotFoundException, InvalidDataException
    {
        user(ticket);
        WfActivity activity = activity(id);
        if (activity == null) throw new ObjectNotFoundException("no activity " + id);
        WfProcess process = process(activity.getContainerId());
        if (process.getState() != State.OPEN_RUNNING)
            throw new InvalidDataException("process " + process.getId() + " is not running");
        if (process.getActivities().getActivitiesInState(State.OPEN_RUNNING).size() > 0)
            throw new InvalidDataException("process " + process.getId() + " has a running activity");
        begin(process, activity, assignee);
    }

    // ---- the server's own work

    private void begin(WfProcess process, WfActivity activity, WorkflowResource assignee)
    {
        List assignments = new ArrayList();
        if (assignee != null) assignments.add(new WfAssignment(copy(assignee), WfAssignment.State.POTENTIAL));
        else for (Iterator i = activity.getDefinition().getParticipants().iterator(); i.hasNext(); )
        {
            WorkflowResource participant = (WorkflowResource) i.next();
            if (participant.getResourceId().equals(CREATOR_ROLE_ID))
                participant = (WorkflowResource) resources.get(process.getCreatorId());
            if (participant.getResourceType() != ResourceType.ROLE)
                assignments.add(new WfAssignment(participant, WfAssignment.State.POTENTIAL));
        }
        activity.setAssignments(new WfAssignments(assignments));
        activity.setState(State.OPEN_RUNNING);
    }

    private WorkflowResource user(ServiceTicket ticket)
    {
        if (!tickets.contains(ticket)) throw new WorkflowRuntimeException("not connected: " + ticket);
        return (WorkflowResource) resources.get(ticket.getUserId());
    }

    private WorkflowResource knownResource(ResourceType type, int portalId)
    {
        for (Iterator i = resources.values().iterator(); i.hasNext(); )
        {
            WorkflowResource resource = (WorkflowResource) i.next();
            if (resource.getResourceType() == type && resource.getResourcePortalId() == portalId) return resource;
        }
        return null;
    }

    private WorkflowResource portalResource(ResourceType type, int portalId)
    {
        WorkflowResource resource = knownResource(type, portalId);
        if (resource != null) return resource;
        String name = (type == ResourceType.HUMAN ? "user " : "group ") + portalId;
        return register(new WorkflowResource(Uuid.Factory.newObjectId(), type, portalId, name, null));
    }

    private WorkflowResource register(WorkflowResource resource)
    {
        resources.put(resource.getResourceId(), resource);
        return resource;
    }

    private WorkflowProcess definition(WorkflowProcess.Key id) throws ObjectNotFoundException
    {
        WorkflowProcess definition = (WorkflowProcess) definitions.get(id);
        if (definition == null) throw new ObjectNotFoundException("no definition " + id);
        return definition;
    }

    private void store(WorkflowProcess definition) throws InvalidProcessNameException
    {
        String name = definition.getName();
        if (name == null || name.trim().length() == 0)
            throw new InvalidProcessNameException("a definition needs a name");
        for (Iterator i = definitions.values().iterator(); i.hasNext(); )
        {
            WorkflowProcess other = (WorkflowProcess) i.next();
            if (other.getName().equals(name) && !other.getId().equals(definition.getId()))
                throw new InvalidProcessNameException("a definition is named " + name);
        }
        definitions.put(definition.getId(), definition);
    }

    private WfProcess process(WfProcess.Key id) throws ObjectNotFoundException
    {
        WfProcess process = (WfProcess) processes.get(id);
        if (process == null) throw new ObjectNotFoundException("no process " + id);
        return process;
    }

    private WfActivity activity(WfActivity.Key id)
    {
        for (Iterator i = processes.values().iterator(); i.hasNext(); )
        {
            WfActivity activity = ((WfProcess) i.next()).getActivity(id);
            if (activity != null) return activity;
        }
        return null;
    }

    private WfActivity runningActivity(WfActivity.Key id) throws ObjectNotFoundException
    {
        WfActivity activity = activity(id);
        if (activity == null || activity.getState() != State.OPEN_RUNNING)
            throw new ObjectNotFoundException("activity " + id + " is not running");
        return activity;
    }

    private static boolean isTrue(ProcessData data, String name)
    {
        return data != null && "true".equals(String.valueOf(data.get(name)));
    }

    private static String newId()
    {
        return Uuid.Factory.newObjectId().toString();
    }

    /**
     * A deep copy through serialization, as a remote call would hand back.
     */
    public static <T> T copy(T object)
    {
        if (object == null) return null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new WorkflowRuntimeException("cannot copy " + object + ": " + e);
        }
    }

    // ---- definitions as XML

    private void loadDefinitions() throws ConnectionException
    {
        String path = System.getProperty("com.lansadex.workflow.definitions");
        String configFile = System.getProperty("com.lansadex.configFile");
        if (path == null && configFile != null)
            path = new File(new File(configFile).getParentFile(), "workflow-definitions.xml").getPath();
        if (path == null || !new File(path).isFile()) return;
        try
        {
            Document document = new SAXReader().read(new File(path));
            for (Iterator i = document.getRootElement().elements("workflowProcess").iterator(); i.hasNext(); )
                store(fromXml((Element) i.next()));
        }
        catch (DocumentException | InvalidDataException | InvalidProcessNameException e)
        {
            throw new ConnectionException("cannot load the workflow definitions of " + path + ": " + e.getMessage());
        }
    }

    private static Element toXml(WorkflowProcess definition)
    {
        Element element = DocumentHelper.createElement("workflowProcess");
        element.addAttribute("id", definition.getId().toString());
        element.addAttribute("name", definition.getName());
        element.addAttribute("description", definition.getDescription());
        element.addAttribute("state", definition.getState().name());
        participantsToXml(element, "responsible", definition.getRedefinableHeader().getResponsibles());
        for (Iterator i = definition.getActivities().iterator(); i.hasNext(); )
        {
            Activity activity = (Activity) i.next();
            Element eActivity = element.addElement("activity");
            eActivity.addAttribute("id", activity.getId().toString());
            eActivity.addAttribute("name", activity.getName());
            if (activity.getResultSignature() != null)
                eActivity.addAttribute("results", String.join(",", activity.getResultSignature().getNames()));
            for (Iterator a = activity.getExtendedAttributes().entrySet().iterator(); a.hasNext(); )
            {
                Map.Entry attribute = (Map.Entry) a.next();
                eActivity.addElement("attribute").addAttribute("name", (String) attribute.getKey())
                    .addAttribute("value", String.valueOf(attribute.getValue()));
            }
            participantsToXml(eActivity, "participant", activity.getParticipants());
        }
        return element;
    }

    private static void participantsToXml(Element parent, String name, Participants participants)
    {
        for (Iterator i = participants.iterator(); i.hasNext(); )
        {
            Participant participant = (Participant) i.next();
            parent.addElement(name).addAttribute("type", participant.getResourceType().name())
                .addAttribute("id", participant.getResourceId().toString())
                .addAttribute("portalId", String.valueOf(participant.getResourcePortalId()))
                .addAttribute("name", participant.getResourceName())
                .addAttribute("realName", participant.getResourceRealName());
        }
    }

    private WorkflowProcess fromXml(Element element) throws InvalidDataException
    {
        try
        {
            String id = element.attributeValue("id");
            WorkflowProcess definition = new WorkflowProcess(new WorkflowProcess.Key(id != null ? id : newId()),
                element.attributeValue("name"), element.attributeValue("description"));
            definition.setState(WorkflowProcess.State.valueOf(element.attributeValue("state", "ENABLED")));
            participantsFromXml(element.elements("responsible"), definition.getRedefinableHeader().getResponsibles());
            List activities = new ArrayList();
            for (Iterator i = element.elements("activity").iterator(); i.hasNext(); )
            {
                Element eActivity = (Element) i.next();
                Activity activity = Activity.Factory.getInstance(new ObjectId(eActivity.attributeValue("id", newId())));
                activity.setName(eActivity.attributeValue("name"));
                if (eActivity.attributeValue("results") != null)
                {
                    activity.setResultSignature(new ResultSignature());
                    String[] results = eActivity.attributeValue("results").split(",");
                    for (int r = 0; r < results.length; r++)
                        activity.getResultSignature().addName(results[r].trim());
                }
                for (Iterator a = eActivity.elements("attribute").iterator(); a.hasNext(); )
                {
                    Element eAttribute = (Element) a.next();
                    activity.setExtendedAttribute(eAttribute.attributeValue("name"),
                        eAttribute.attributeValue("value"));
                }
                participantsFromXml(eActivity.elements("participant"), activity.getParticipants());
                activities.add(activity);
            }
            definition.setActivities(new Activities(activities));
            return definition;
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidDataException("bad definition " + element.attributeValue("name") + ": " + e.getMessage());
        }
    }

    /**
     * A participant is the resource known by its id, else the portal user or group known by its
     * portal id; an unknown one is registered with the names given.
     */
    private void participantsFromXml(List elements, Participants participants)
    {
        for (Iterator i = elements.iterator(); i.hasNext(); )
        {
            Element e = (Element) i.next();
            ResourceType type = ResourceType.valueOf(e.attributeValue("type"));
            int portalId = Integer.parseInt(e.attributeValue("portalId", "0"));
            String id = e.attributeValue("id");
            WorkflowResource resource = id == null ? null : (WorkflowResource) resources.get(new ObjectId(id));
            if (resource == null && type != ResourceType.ROLE) resource = knownResource(type, portalId);
            if (resource == null)
                resource = register(new WorkflowResource(new ObjectId(id != null ? id : newId()), type, portalId,
                    e.attributeValue("name"), e.attributeValue("realName")));
            participants.newParticipant(resource);
        }
    }
}
