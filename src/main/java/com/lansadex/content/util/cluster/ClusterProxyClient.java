/*
 * Builds a dynamic proxy for one interface so that each call on it becomes a serialised message
 * cast to chosen cluster members through the manager's JGroups MessageDispatcher. Per call, the
 * handler picks the addressees from the options and the current member list, encodes the method
 * and arguments, waits for all, first or no replies as the options say, and keeps only the replies
 * that pass validation. The first valid result becomes the return value or the thrown exception,
 * and the full list stays readable per thread through getResults. The round-robin cursor is the
 * only state shared between threads, and it is guarded by monitor.
 */
package com.lansadex.content.util.cluster;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.util.io.Serialization;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Message;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class ClusterProxyClient {
    private static final Log log = LogFactory.getLog(ClusterProxyClient.class);

    private final Object monitor = new Object();
    private final ClusterProxyDispatcher dispatcher;
    private final ClusterProxyManager manager;
    private final Class interfaceClass;
    private final Object instance;
    private final ClusterProxyOptions options;
    /**
     * Starts at -1 so that the first nextRoundrobinIndex call yields member 0.
     */
    private int roundrobinIndex = -1;

    /**
     * Each thread sees only the results of its own last call, so concurrent callers on one proxy
     * do not overwrite each other.
     */
    private final ThreadLocal threadResults = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    ClusterProxyClient(ClusterProxyManager manager, Class interfaceClass) {
        this.dispatcher = manager.getDispatcher();
        this.manager = manager;
        this.interfaceClass = interfaceClass;
        // The proxy implements only interfaceClass, and every method call on it, including any not
        // declared there, goes to Handler.invoke.
        this.instance = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { interfaceClass }, new Handler());
        // Options are built from the manager's defaults when the client is created; later changes
        // go through getOptions and apply to following calls.
        this.options = new ClusterProxyOptions(manager.getDefaultOptions());
    }
    public ClusterProxyManager getManager() {
        return this.manager;
    }
    public Class getInterface() {
        return this.interfaceClass;
    }
    public Object getInstance() {
        return this.instance;
    }
    public ClusterProxyOptions getOptions() {
        return this.options;
    }
    /**
     * Returns the accepted results of this thread's last call: empty after a fire-and-forget call,
     * because invoke clears the list and returns before replacing it.
     */
    public List getResults() {
        return (List)threadResults.get();
    }

    /**
     * Advances the cursor and wraps to 0 once it reaches the member count; for example with 3
     * members a cursor of 2 gives 0, and a cursor left at 4 by a larger earlier cluster also gives
     * 0.
     */
    private int nextRoundrobinIndex(Collection members) {
        synchronized (this.monitor) {
            return (++this.roundrobinIndex >= members.size()) ? this.roundrobinIndex = 0 : this.roundrobinIndex;
        }
    }
    /**
     * Moves the cursor to the member actually chosen, but only if no other thread advanced it
     * since start was taken, so a concurrent call's choice is not overwritten.
     */
    private void updateRoundrobinIndex(int start, int index) {
        synchronized (this.monitor) {
            if (start == this.roundrobinIndex)
                this.roundrobinIndex = index;
        }
    }

    private class Handler implements InvocationHandler {
        /**
         * The order matters: the per-thread results are cleared first, then the state checks,
         * targeting and encoding may throw before anything is sent.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ((List)threadResults.get()).clear();
            MessageDispatcher messenger = getMessenger();
            ClusterMember caller = getCaller();
            Set addressees = getAddressees(caller);
            Vector addresses = ClusterMember.newAddressVector(addressees);
            Message message = getMessage(caller, addressees, method, args);
            int mode = getMode();
            long timeout = options.getTimeout();
            // With no addressees nothing is sent, and an empty response list then drives the
            // not-found or void path below.
            RspList responses = addresses.size() == 0 ? new RspList() : messenger.castMessage(addresses, message, mode, timeout);
            if (mode == GroupRequest.GET_NONE)
                return getNullResult(method);
            List results = getResults(caller, addressees, responses);
            threadResults.set(results);
            // The dispatcher is told whether any usable result came back, but only when a message
            // actually went out.
            if (addresses.size() > 0)
                dispatcher.dispatched(results.size() > 0);
            // No valid reply: void methods just return null, and every other method fails with
            // ClusterProxyResultNotFoundException.
            if (results.size() == 0) {
                if (method.getReturnType().equals(Void.TYPE))
                    return null;
                else
                    throw new ClusterProxyResultNotFoundException();
            }
            // Only the first accepted result drives the outcome, and a remote exception is
            // rethrown here as if the local call had thrown it.
            ClusterProxyResult result = (ClusterProxyResult)results.get(0);
            Throwable exception = result.getException();
            if (exception == null)
                return result.getValue();
            else
                throw exception;
        }

        private MessageDispatcher getMessenger() {
            MessageDispatcher messenger = dispatcher.getDispatcher();
            if (messenger == null)
                throw new IllegalStateException("Cluster proxy server is stopped");
            return messenger;
        }

        private ClusterMember getCaller() {
            ClusterMember caller = manager.getLocalMember();
            if (caller == null)
                throw new IllegalStateException("Cluster proxy server is stopped");
            return caller;
        }

        /**
         * Resolves the marker members into real targets. An empty option set means all members,
         * and named members are cut down to those still in the cluster. COORDINATOR adds the first
         * member, and ROUNDROBIN adds one member not already picked. REMOTE without ROUNDROBIN
         * adds every member except the caller.
         */
        private Set getAddressees(ClusterMember caller) {
            List members = manager.getMembers();
            if (members.size() == 0)
                return new HashSet();
            Set addressees = options.getAddressees();
            if (addressees.size() == 0)
                return new HashSet(members);
            // Working copy taken through toArray, so removing markers below leaves the options'
            // own set unchanged.
            addressees = new HashSet(Arrays.asList(addressees.toArray()));
            if (addressees.size() == 0)
                return new HashSet(members);
            boolean none = addressees.remove(ClusterMember.NONE);
            boolean remote = addressees.remove(ClusterMember.REMOTE);
            boolean roundrobin = addressees.remove(ClusterMember.ROUNDROBIN);
            boolean coordinator = addressees.remove(ClusterMember.COORDINATOR);
            // NONE alone (ROUNDROBIN is not checked here) means send to nobody; combined with
            // REMOTE, COORDINATOR or named members it is rejected.
            if (none)
                if (remote || coordinator || addressees.size() > 0)
                    throw new IllegalArgumentException("ClusterMember.NONE is incompatible with other cluster members");
                else
                    return new HashSet();
            if (addressees.size() > 0)
                addressees.retainAll(new HashSet(members));
            if (coordinator)
                addressees.add(members.get(0));
            // Walks at most once around the member list from the cursor; if every member is
            // already picked, or is the caller while REMOTE is set, nothing is added.
            if (roundrobin) {
                int index = nextRoundrobinIndex(members);
                int start = index;
                while (true) {
                    ClusterMember member = (ClusterMember)members.get(index);
                    boolean newMember = !addressees.contains(member);
                    boolean remoteMember = !member.equals(caller);
                    // Example with members [A,B,C], caller A, REMOTE+ROUNDROBIN and cursor 0: A is
                    // skipped as the caller, B is added, and the cursor becomes 1, so the next
                    // call starts at C.
                    if (newMember && (!remote || remoteMember)) {
                        addressees.add(member);
                        updateRoundrobinIndex(start, index);
                        break;
                    }
                    if (++index == members.size())
                        index = 0;
                    if (index == start)
                        break;
                }
            } else if (remote) {
                // The caller stays in the set only if it was named explicitly; for example, {A}
                // plus REMOTE from caller A targets A, B and C.
                boolean removeCaller = !addressees.contains(caller);
                addressees.addAll(members);
                if (removeCaller)
                    addressees.remove(caller);
            }
            return addressees;
        }

        private Message getMessage(ClusterMember caller, Set addressees, Method method, Object[] args) throws IOException {
            ClusterProxyMessage message = new ClusterProxyMessage();
            message.managerId = manager.getId();
            message.locale = getLocale();
            message.caller = caller;
            message.addressees = addressees;
            message.interfaceClass = interfaceClass;
            message.declaringClass = method.getDeclaringClass();
            message.methodName = method.getName();
            message.parameterTypes = method.getParameterTypes();
            message.args = args;
            byte[] buffer = Serialization.serialize(message);
            // Destination and source are left null; the actual targets are passed separately as
            // the address vector in castMessage.
            return new Message(null, null, buffer);
        }

        /**
         * Sends the caller's content-system locale; if none is set it installs the default once,
         * and fails if even that leaves no locale.
         */
        private Locale getLocale() {
            Locale locale = ContentSystem.getLocale();
            if (locale == null) {
                ContentSystem.setDefaultLocale();
                locale = ContentSystem.getLocale();
                if (locale == null)
                    throw new IllegalStateException("Content system default locale not available");
            }
            return locale;
        }

        /**
         * ALL takes priority over first-reply mode; with neither set the call is asynchronous and
         * GET_NONE waits for no replies.
         */
        private int getMode() {
            synchronized (options) {
                return options.isSynchronousAll() ? GroupRequest.GET_ALL :
                        options.isSynchronous() ? GroupRequest.GET_FIRST :
                                                  GroupRequest.GET_NONE;
            }
        }

        /**
         * The proxy cannot return null for a primitive return type, because unboxing would throw
         * NullPointerException, so fire-and-forget calls return a zero or false of the matching
         * type.
         */
        private Object getNullResult(Method method) {
            Class returnType = method.getReturnType();
            if (!returnType.isPrimitive() || returnType.equals(Void.TYPE))
                return null;
            else if (returnType.equals(Boolean.TYPE))
                return Boolean.valueOf(false);
            else if (returnType.equals(Character.TYPE))
                return Character.valueOf((char)0);
            else if (returnType.equals(Byte.TYPE))
                return Byte.valueOf((byte)0);
            else if (returnType.equals(Short.TYPE))
                return Short.valueOf((short)0);
            else if (returnType.equals(Integer.TYPE))
                return Integer.valueOf(0);
            else if (returnType.equals(Long.TYPE))
                return Long.valueOf(0);
            else if (returnType.equals(Float.TYPE))
                return Float.valueOf((float)0);
            else if (returnType.equals(Double.TYPE))
                return Double.valueOf(0);
            else
                throw new Error("Unexpected return type: " + returnType.getName());
        }

        private List getResults(ClusterMember caller, Set addressees, RspList responses) {
            List results = new ArrayList(responses.size());
            for (int i=0; i<responses.size(); i++) {
                Rsp response = (Rsp)responses.elementAt(i);
                ClusterProxyResult result = getResult(caller, addressees, response);
                if (result != null)
                    results.add(result);
            }
            return results;
        }

        /**
         * A reply is kept only if it arrived, was not suspected, deserialises to a
         * ClusterProxyResult for this caller with status 0, and comes from a member this call
         * addressed; anything else is logged and dropped.
         */
        private ClusterProxyResult getResult(ClusterMember caller, Set addressees, Rsp response) {
            if (! response.wasReceived()) {
                if (log.isDebugEnabled())
                    log.debug("Response not received: " + response);
                return null;
            } else if (response.wasSuspected()) {
                if (log.isDebugEnabled())
                    log.debug("Response suspect: " + response);
                return null;
            }
            Object value = response.getValue();
            if (value == null) {
                log.error("Response value is null: sender=" + string(response.getSender()));
                return null;
            } else if (! (value instanceof byte[])) {
                log.error("Response value is not a byte array: sender=" + string(response.getSender()) + ", value=" + string(value));
                return null;
            }
            Object object;
            try {
                object = Serialization.deserialize((byte[])value);
            } catch (Throwable t) {
                log.error("Unable to deserialize response value: sender=" + string(response.getSender()) + ", value=" + string(value));
                return null;
            }
            if (! (object instanceof ClusterProxyResult)) {
                log.error("Deserialized response value is not a ClusterProxyResult: sender=" + string(response.getSender()) + ", result=" + string(object) + ", type=" + object.getClass().getName());
                return null;
            }
            ClusterProxyResult result = (ClusterProxyResult)object;
            if (result.getCaller() == null) {
                if (log.isDebugEnabled())
                    log.debug("Caller unknown: " + result);
                return null;
            } else if (! caller.equals(result.getCaller())) {
                if (log.isDebugEnabled())
                    log.debug("Response to wrong caller: " + result);
                return null;
            } else if (result.getStatus() != 0) {  // 0 is the success status
                if (log.isDebugEnabled())
                    log.debug("Response not available: " + ClusterProxyResult.toString(result.getStatus()));
                return null;
            } else if (result.getAddressee() == null) {
                if (log.isDebugEnabled())
                    log.debug("Addressee not available: " + result);
                return null;
            } else if (! addressees.contains(result.getAddressee())) {
                if (log.isDebugEnabled())
                    log.debug("Response from unaddressed server: " + result);
                return null;
            } else {
                return result;
            }
        }

        /**
         * Guards the log messages against a toString that throws on a remote or half-deserialised
         * value.
         */
        private String string(Object value) {
            try {
                return String.valueOf(value);
            } catch (Throwable t) {
                return "<inaccessible:" + t + ">";
            }
        }
    }
}
