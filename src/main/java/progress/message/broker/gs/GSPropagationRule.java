/*
 * Models one propagation rule as a topic plus a comma-separated string naming the nodes that
 * subscriptions to that topic go to. The string is the stored form, and getToNodeList parses it
 * only when a dirty flag is set, producing a Vector of interned, de-duplicated node names. A "#"
 * token stands for every routing node that GSManager knows, and such rules stay dirty so that each
 * read expands "#" again. Both binary and Java serialization write only the ID, the topic and the
 * raw string, so the parsed list is rebuilt after loading.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * A propagation rule: a topic and the list of nodes subscriptions to this
 * topic are propagated to. A to-node list of "#" means all configured nodes.
 */

public class GSPropagationRule extends DebugObject implements Cloneable, Serializable, IGSPropagationRule {

    /**
     * Starts at -1 until a rule list assigns a number.
     */
    private int m_id;

    private String m_topic;
    private String m_toNodeListString;
    private Vector m_toNodeList;
    private boolean m_isToNodeListDirty; // dirty if the node list string changed
    /**
     * Set by the constructor when the whole string is "#", or during parsing when any token is
     * "#". Changing the string through setToNodeListString does not clear it.
     */
    private boolean m_toAllNodes;

    public GSPropagationRule() {
        super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRule" : null);
        m_id = -1;
        m_topic = null;
        m_toNodeListString = null;
        m_toAllNodes = false;
    }

    /**
     * Object.clone is shallow, so the clone shares the parsed m_toNodeList Vector with the
     * original until either one parses again.
     */
    public GSPropagationRule clone() throws CloneNotSupportedException {
        return (GSPropagationRule) super.clone();
    }

    public GSPropagationRule(String topic, String toNodeList) {
        super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRule" : null);
        m_id = -1;
        m_topic = null;
        m_toNodeListString = null;
        m_toAllNodes = false;

        // The topic must not be null, since it is trimmed unconditionally, while a null node list
        // leaves the string null and the rule not dirty.
        m_topic = topic.trim();
        if (toNodeList != null) {
            m_toNodeListString = toNodeList.trim();

            // all toNodeList are dirty if it is just created.
            m_isToNodeListDirty = true;
            if ("#".equals(m_toNodeListString)) {
                m_toAllNodes = true;
            }
        }
    }

    GSPropagationRule(int id, String topic, String toNodeList, String fromNodeList) {
        this(topic, toNodeList);
        setID(id);
    }

    public int getID() {
        return m_id;
    }

    public final void setID(int id) {
        m_id = id;
    }

    public String getTopic() {
        return m_topic;
    }

    public void setTopic(String topic) {
        m_topic = topic;
    }

    public String getToNodeListString() {
        return m_toNodeListString;
    }

    /**
     * Trims the new string and marks the rule dirty, so the next getToNodeList parses it again.
     */
    public void setToNodeListString(String nodes) {
        if (DEBUG) {
            debug("#setToNodeListString: old list = [" + m_toNodeListString + "], new list = [" + nodes + "]");
        }

        if (nodes != null) {
            nodes = nodes.trim();
        }
        m_toNodeListString = nodes;
        m_isToNodeListDirty = true;
    }

    public boolean isToAllNodes() {
        return m_toAllNodes;
    }

    public void setToAllNodes(boolean toAllNodes) {
        m_toAllNodes = toAllNodes;
    }

    /**
     * Returns the cached Vector itself, not a copy. For example, "A, B,A" gives [A, B], and a null
     * or empty string gives an empty Vector.
     */
    public Vector getToNodeList() {
        if (m_isToNodeListDirty) {

            // lazy loading: convert
            convertNodeListString(true);
        }
        if (m_toNodeList == null) {

            // can be legally null string
            m_toNodeList = new Vector();
        }

        // for "#" keep it dirty so newly configured nodes are picked up
        if (!isToAllNodes()) {
            // A rule whose list is not all-nodes parses once per change; a "#" rule parses and
            // expands again on every call.
            m_isToNodeListDirty = false; 
        }
        return m_toNodeList;
    }

    // append to the end of a to-node list string
    void addMoreToNodes(String nodeList) {

        if (nodeList == null) {
            return;
        }
        StringBuffer newS = new StringBuffer();

        // add the new list to the end of the old list.
        if (m_toNodeListString != null && !"".equals(m_toNodeListString)) {
            newS.append(m_toNodeListString);
            newS.append(',');
        }
        newS.append(nodeList.trim());

        // once modified, make it dirty
        m_toNodeListString = newS.toString();
        m_isToNodeListDirty = true;
    }

    /**
     * Always replaces m_toNodeList with a fresh Vector first, so nodes parsed earlier that were
     * removed from the string do not linger. Empty tokens are skipped, and each name is added only
     * once.
     */
    private void convertNodeListString(boolean expandWildCard) {

        String sourceString = m_toNodeListString;
        Vector target;

        target = m_toNodeList = new Vector();
        if (sourceString == null || "".equals(sourceString)) {
            return;
        }

        StringTokenizer st = new StringTokenizer(sourceString, ",");
        while (st.hasMoreTokens()) {
            String newNode = st.nextToken().trim();
            if (newNode == null || "".equals(newNode)) {
                continue;
            }
            if ("#".equals(newNode)) {
                m_toAllNodes = true;
                if (expandWildCard) {
                    addAllConfiguredNodes(target);
                }
            } else {
                // Names are interned so that every rule stores the same String instance for a
                // given node name.
                if (target.isEmpty() || !target.contains(newNode.intern())) {
                    target.addElement(newNode.intern());
                }
            }
        }

        if (DEBUG) {
            debug("[.convertToVector] " + sourceString);
            Enumeration vec = target.elements();
            while (vec.hasMoreElements()) {
                debug(" " + vec.nextElement());
            }
        }
    }

    /**
     * Appends each routing node from GSManager that the target does not already hold, so "A,#"
     * keeps A once and adds the rest after it.
     */
    private void addAllConfiguredNodes(Vector target) {
        Enumeration configuredNodes;
        String aNode;
        configuredNodes = GSManager.getAllRoutingNodes().elements();
        while (configuredNodes.hasMoreElements()) {
            aNode = (String) configuredNodes.nextElement();
            if (!target.contains(aNode.intern())) {
                target.add(aNode.intern());
            }
        }
    }

    /**
     * Goes through getToNodeList, so it parses first if the rule is dirty and counts every routing
     * node as present for a "#" rule.
     */
    boolean isToNodeListContains(String node) {
        Vector toNodes = getToNodeList();
        return toNodes.contains(node.intern());
    }

    /**
     * writeUTF needs a non-null string, so the topic and the node-list string must both be set
     * before serializing.
     */
    public void serialize(DataOutput output) throws IOException {
        output.writeInt(getID());
        output.writeUTF(getTopic());
        output.writeUTF(getToNodeListString());
    }

    /**
     * Reads the fields in the order serialize writes them, and setting the node list through its
     * setter marks the rule dirty for parsing.
     */
    public void unserialize(DataInput input) throws IOException {
        setID(input.readInt());
        if (DEBUG) {
            debug("[RuleNum] " + getID());
        }
        setTopic(input.readUTF());
        if (DEBUG) {
            debug("[Topic] " + getTopic());
        }
        setToNodeListString(input.readUTF());
        if (DEBUG) {
            debug("[ToNodeList] " + getToNodeListString());
        }
    }

    /**
     * The Java-serialized form is exactly the binary form, so m_toAllNodes and the parsed list are
     * not carried and are false and empty until the string is parsed again.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        serialize(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("GSPropagationRule");
        }
        unserialize(in);
    }

    public String toString() {
        return ("[GSRule] - " + " [RuleNum] " + m_id + " [Topic] " + m_topic + " [ToNodeList] " + m_toNodeListString);
    }

}
