package com.lorsavio.lib.tool.bean.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree list (departments and their people, for example): its id, shown name and
 * parent id, the data it stands for (obj), how it is sorted and shown, and its place in the tree.
 * TreeMgr links nodes by parent id; addChild links one directly.
 */
public class Node {

    public String id;
    public String name;
    /**
     * Id of the parent node; null or empty for a top node.
     */
    public String parentId;
    /**
     * The data the node stands for.
     */
    public Object obj;

    /**
     * Kind of node (e.g. 1 department, 2 person). A node's parent is the node of kind
     * parentTypeLevel whose id is parentId, so ids of different kinds may repeat.
     */
    public int typeLevel;
    public int parentTypeLevel;

    public List<Node> childList = new ArrayList<Node>();
    public boolean hasChild;
    public boolean expanded;

    /**
     * Whether the node shows a check box at all.
     */
    public boolean canSelected = true;
    /**
     * Selected nodes of this kind are what the list returns as its selection; other nodes only
     * carry a selected state of their own.
     */
    public boolean useSelectStatus = true;
    public boolean selected;

    /**
     * Sort key among siblings of the same kind; siblings without one keep their order.
     */
    public String sort;
    /**
     * Siblings that both have this set are sorted by name in GB2312 order (pinyin for common
     * characters) instead of by sort.
     */
    public boolean sortByGB2312;

    /**
     * Nonzero when the row shows a type icon (a person's avatar); typeIconRes and typeIconPath
     * give the image shown over it.
     */
    public int defaultTypeIconRes;
    public int typeIconRes;
    public String typeIconPath;

    Node parent;

    public Node(String id, String name, String parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Opens or closes the node; closing it also closes every node below it.
     */
    public void setExpand(boolean expand) {
        this.expanded = expand;
        if (!expand) {
            for (Node child : childList) {
                if (child.expanded) {
                    child.setExpand(false);
                }
            }
        }
    }

    /**
     * Puts child under this node (once), whatever its parentId says.
     */
    public void addChild(Node child) {
        if (child == null || child == this || childList.contains(child)) {
            return;
        }
        if (child.parent != null && child.parent != this) {
            child.parent.removeChild(child);
        }
        childList.add(child);
        child.parent = this;
        hasChild = true;
    }

    private void removeChild(Node child) {
        childList.remove(child);
        hasChild = !childList.isEmpty();
    }

    /**
     * Depth in the tree: 0 for a top node.
     */
    public int getViewLevel() {
        int level = 0;
        Node p = parent;
        while (p != null && level <= 1000) {
            level++;
            p = p.parent;
        }
        return level;
    }
}
