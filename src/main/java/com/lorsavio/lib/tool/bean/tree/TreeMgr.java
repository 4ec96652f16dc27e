package com.lorsavio.lib.tool.bean.tree;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and flattens tree lists of {@link Node}: links nodes to their parents, orders them depth
 * first with siblings sorted, and picks the rows to show for the open nodes or a search text.
 */
public class TreeMgr {

    private static final Charset GB2312 = findGb2312();

    private static Charset findGb2312() {
        try {
            return Charset.forName("GB2312");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Siblings: kinds in typeLevel order; within a kind, nodes sorted by sort key first (those
     * without one after those with one, in their given order), then the nodes that ask for it by
     * name in GB2312 order.
     */
    private static final Comparator<Node> SIBLING_ORDER = new Comparator<Node>() {
        @Override
        public int compare(Node a, Node b) {
            if (a.typeLevel != b.typeLevel) {
                return a.typeLevel < b.typeLevel ? -1 : 1;
            }
            if (a.sortByGB2312 != b.sortByGB2312) {
                return a.sortByGB2312 ? 1 : -1;
            }
            if (a.sortByGB2312) {
                return compareGb2312(a.name, b.name);
            }
            if (a.sort == null || b.sort == null) {
                return a.sort == null ? (b.sort == null ? 0 : 1) : -1;
            }
            return a.sort.compareTo(b.sort);
        }
    };

    private static int compareGb2312(String a, String b) {
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        if (GB2312 == null) {
            return Collator.getInstance(Locale.CHINA).compare(x, y);
        }
        byte[] bx = x.getBytes(GB2312);
        byte[] by = y.getBytes(GB2312);
        int n = Math.min(bx.length, by.length);
        for (int i = 0; i < n; i++) {
            int cx = bx[i] & 0xff;
            int cy = by[i] & 0xff;
            if (cx != cy) {
                return cx - cy;
            }
        }
        return bx.length - by.length;
    }

    private static String key(int typeLevel, String id) {
        return typeLevel + ":" + id;
    }

    /**
     * Puts each node under the node of kind parentTypeLevel whose id is its parentId, when the
     * list holds one. Children added before (addChild) stay; a link that would close a loop is
     * left out.
     */
    public static void initTreeData(List<Node> nodes) {
        if (nodes == null) {
            return;
        }
        Map<String, Node> byKey = new HashMap<String, Node>();
        for (Node node : nodes) {
            if (node != null && node.id != null && !byKey.containsKey(key(node.typeLevel, node.id))) {
                byKey.put(key(node.typeLevel, node.id), node);
            }
        }
        for (Node node : nodes) {
            if (node == null || TextUtils.isEmpty(node.parentId) || node.parent != null) {
                continue;
            }
            Node parent = byKey.get(key(node.parentTypeLevel, node.parentId));
            if (parent != null && parent != node && !isBelow(parent, node)) {
                parent.addChild(node);
            }
        }
    }

    /**
     * Whether candidate lies in the subtree of node.
     */
    private static boolean isBelow(Node candidate, Node node) {
        Node p = candidate.parent;
        int guard = 0;
        while (p != null && guard++ <= 1000) {
            if (p == node) {
                return true;
            }
            p = p.parent;
        }
        return false;
    }

    /**
     * All nodes of the trees the list's top nodes start (nodes with no parent), depth first with
     * sorted siblings. Nodes above depth defaultExpandLevel are opened, the others closed; 0
     * leaves every node closed.
     */
    public static List<Node> getSortedNodes(List<Node> nodes, int defaultExpandLevel) {
        List<Node> result = new ArrayList<Node>();
        if (nodes == null) {
            return result;
        }
        List<Node> roots = new ArrayList<Node>();
        Map<Node, Boolean> seen = new IdentityHashMap<Node, Boolean>();
        for (Node node : nodes) {
            if (node != null && node.parent == null && seen.put(node, Boolean.TRUE) == null) {
                roots.add(node);
            }
        }
        Collections.sort(roots, SIBLING_ORDER);
        Map<Node, Boolean> added = new IdentityHashMap<Node, Boolean>();
        for (Node root : roots) {
            addSubtree(root, 0, defaultExpandLevel, result, added);
        }
        return result;
    }

    private static void addSubtree(Node node, int level, int expandLevel, List<Node> out, Map<Node, Boolean> added) {
        if (added.put(node, Boolean.TRUE) != null) {
            return;
        }
        out.add(node);
        node.hasChild = !node.childList.isEmpty();
        node.expanded = node.hasChild && level < expandLevel;
        if (node.hasChild) {
            List<Node> children = new ArrayList<Node>(node.childList);
            Collections.sort(children, SIBLING_ORDER);
            node.childList.clear();
            node.childList.addAll(children);
            for (Node child : children) {
                addSubtree(child, level + 1, expandLevel, out, added);
            }
        }
    }

    /**
     * The rows to show, in sortedNodes order: with no filter text, the nodes whose ancestors are
     * all open; with one, every node whose name contains it (letters in any case). A new list.
     */
    public static List<Node> filterVisibleNode(List<Node> sortedNodes, String filterText) {
        List<Node> result = new ArrayList<Node>();
        if (sortedNodes == null) {
            return result;
        }
        if (TextUtils.isEmpty(filterText)) {
            for (Node node : sortedNodes) {
                if (isShown(node)) {
                    result.add(node);
                }
            }
        } else {
            String text = filterText.toLowerCase(Locale.ROOT);
            for (Node node : sortedNodes) {
                if (node.name != null && node.name.toLowerCase(Locale.ROOT).contains(text)) {
                    result.add(node);
                }
            }
        }
        return result;
    }

    private static boolean isShown(Node node) {
        Node p = node.parent;
        int guard = 0;
        while (p != null && guard++ <= 1000) {
            if (!p.expanded) {
                return false;
            }
            p = p.parent;
        }
        return true;
    }
}
