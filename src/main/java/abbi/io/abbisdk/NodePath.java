/*
 * Holds a node path as a list of ItemReference nodes and a list of integer indexes. It is built
 * either from given lists or from a JSON object, and it writes back to JSON with the same keys.
 * Equality compares only the node lists, pair by pair, and the strict flag set through setStrict
 * loosens that comparison. hashCode mixes the node count with each node's index, while getDepth
 * and toPathString use only the index list.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodePath {

    public boolean strict;
    public List<ItemReference> nodes = new ArrayList<>();
    public List<Integer> indexPath = new ArrayList<>();

    /**
     * Keeps the given lists themselves, not copies, so later changes by the caller show up in this
     * path.
     */
    public NodePath(List<ItemReference> nodes, List<Integer> indexPath) {
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    /**
     * Either JSON key may be missing, which leaves that list empty. Non-object entries in nodes
     * are skipped, but every indexPath entry is kept, with a non-numeric one stored as 0 by
     * optInt. An error is logged, and whatever was read before it is kept.
     */
    public NodePath(JSONObject data) {
        try {
            JSONArray jsonArray = data.optJSONArray("nodes");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object != null) {
                        this.nodes.add(new ItemReference(object));
                    }
                }
            }

            JSONArray indexPathArray = data.optJSONArray("indexPath");
            if (indexPathArray != null) {
                for (int i = 0; i < indexPathArray.length(); i++) {
                    int index = indexPathArray.optInt(i);
                    this.indexPath.add(index);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public List<ItemReference> getNodes() {
        return nodes;
    }

    /**
     * Leaves out any list that is empty, so an empty path gives {}.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if (!nodes.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (ItemReference n : nodes) {
                    jsonArray.put(n.toJson());
                }
                result.put("nodes", jsonArray);
            }
            if (!indexPath.isEmpty()) {
                JSONArray indexArray = new JSONArray();
                for (Integer i : indexPath) {
                    indexArray.put(i);
                }
                result.put("indexPath", indexArray);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    /**
     * Depth counts the index path, not the node list.
     */
    public int getDepth() {
        return indexPath.size();
    }

    /**
     * For example, indexes [0, 3, 1] give "/0/3/1", and an empty index path gives an empty string.
     */
    public String toPathString() {
        StringBuilder sb = new StringBuilder();
        for (Integer idx : indexPath) {
            sb.append(String.format("/%d", idx));
        }
        return sb.toString();
    }

    /**
     * indexPath is ignored here. The strict flag of this object, not of the argument, decides
     * whether a matching getIndex is enough for a node pair; otherwise ItemReference.equals must
     * hold for that pair.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NodePath) {
            NodePath o2 = (NodePath) o;
            List<ItemReference> nodeSet = o2.getNodes();
            if (nodeSet.size() != getNodes().size()) {
                return false;
            }
            for (int i = 0; i < nodeSet.size(); i++) {
                // in strict mode nodes with the same index match without a full comparison
                if (strict && nodes.get(i).getIndex() == nodeSet.get(i).getIndex()) {
                    continue;
                }
                if (!nodeSet.get(i).equals(nodes.get(i))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Size and node indices only, the part that both strict and plain equals compare.
        int hash = nodes.size();
        for (ItemReference node : nodes) {
            hash = 31 * hash + node.getIndex();
        }
        return hash;
    }
}
