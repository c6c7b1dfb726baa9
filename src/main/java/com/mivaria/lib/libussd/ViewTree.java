/*
 * Collects the leaf nodes of a tree with an explicit stack, in left-to-right depth-first order. A
 * root with no children is returned as its own only leaf.
 */
package com.mivaria.lib.libussd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class ViewTree {
    private ViewTree() {}

    static List<ViewNode> leaves(ViewNode root) {
        List<ViewNode> leaves = new ArrayList<>();
        Deque<ViewNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            ViewNode node = stack.pop();
            int count = node.childCount();
            if (count == 0) {
                leaves.add(node);
                continue;
            }
            // Children are pushed last to first so the first child is popped first. For children
            // A, B, C the pushes go C, B, A and A is visited next. Null children are skipped.
            for (int i = count - 1; i >= 0; i--) {
                ViewNode child = node.child(i);
                if (child != null) stack.push(child);
            }
        }
        return leaves;
    }
}
