/*
 * The base tree node. Children form a singly linked chain through firstChild and nextSibling, held
 * by strong references, while the links to the parent and the previous sibling are weak
 * references. parentNode() or prevSibling() can therefore return null once the node they point to
 * is no longer strongly reachable. transfer, copy and debug do nothing here (copy returns null)
 * and are meant to be overridden.
 */
package nl.torvilio.xml;

import java.lang.ref.WeakReference;

import nl.torvilio.ml.MLTokenSink;

public class XMLNode {
  private XMLNode firstChild;
  private XMLNode nextSibling;
  private WeakReference<XMLNode> parentNode;
  private WeakReference<XMLNode> prevSibling;

  public XMLNode() {
  }

  public XMLNode parentNode() {
    if (parentNode != null) {
      return parentNode.get();
    } else {
      return null;
    }
  }

  private void setParentNode(XMLNode node) {
    if (node != null) {
      parentNode = new WeakReference<XMLNode>(node);
    } else {
      parentNode = null;
    }
  }

  public XMLNode firstChild() {
    return firstChild;
  }

  protected void setFirstChild(XMLNode value) {
    firstChild = value;
  }

  public XMLNode lastChild() {
    XMLNode result = firstChild;
    if (result != null) {
      while (result.nextSibling() != null) {
        result = result.nextSibling();
      }
    }
    return result;
  }

  public XMLNode nextSibling() {
    return nextSibling;
  }

  protected void setNextSibling(XMLNode value) {
    nextSibling = value;
  }

  public XMLNode prevSibling() {
    if (prevSibling != null) {
      return prevSibling.get();
    } else {
      return null;
    }
  }

  private void setPrevSibling(XMLNode node) {
    if (node != null) {
      prevSibling = new WeakReference<XMLNode>(node);
    } else {
      prevSibling = null;
    }
  }

  public boolean isFirst() {
    return prevSibling() == null;
  }

  public boolean isLast() {
    return nextSibling == null;
  }

  public boolean hasChildren() {
    return firstChild != null;
  }

  /**
   * A child that already has a parent is ignored. Each append walks to the last child, so building
   * n children costs O(n²) steps.
   */
  public void appendChild(XMLNode child) {
    if (child.parentNode() == null) {
      child.setParentNode(this);
      if (this.hasChildren()) {
        XMLNode last = this.lastChild();
        child.setPrevSibling(last);
        last.setNextSibling(child);
      } else {
        firstChild = child;
      }
    }
  }

  public void transfer(MLTokenSink ts) {

  }

  /**
   * Relinks the neighbours in one of four cases (only child, first, last, middle), then clears
   * this node's own links and returns it detached; a node without a parent is returned unchanged.
   */
  public XMLNode removeSelf() {
    if (parentNode() != null) {

      if (isFirst() & isLast()) {
        parentNode().setFirstChild(null);
      } else if (isFirst()) {
        parentNode().setFirstChild(nextSibling);
        nextSibling().setPrevSibling(null);
      } else if (isLast()) {
        prevSibling().setNextSibling(null);
      } else {
        prevSibling().setNextSibling(nextSibling);
        nextSibling().setPrevSibling(prevSibling());
      }

      setParentNode(null);
      setPrevSibling(null);
      setNextSibling(null);
    }
    return this;
  }

  /**
   * Puts node into this node's place, including the parent's head pointer when this node is first,
   * and returns this node detached; a first node must have a parent, because that parent is
   * dereferenced.
   */
  public XMLNode replaceSelf(XMLNode node) {
    node.setParentNode(parentNode());
    if (isFirst()) {
      parentNode().setFirstChild(node);
    }
    node.setPrevSibling(prevSibling());
    if (prevSibling() != null) {
      prevSibling().setNextSibling(node);
    }
    node.setNextSibling(nextSibling);
    if (nextSibling() != null) {
      nextSibling().setPrevSibling(node);
    }
    setParentNode(null);
    setPrevSibling(null);
    setNextSibling(null);
    return this;
  }

  public void insertSiblingAfter(XMLNode from) {
    if (from.parentNode() != null) {
      throw new IllegalArgumentException("Node already has a parent!");
    }
    XMLNode next = nextSibling();
    from.setParentNode(parentNode());
    setNextSibling(from);
    from.setPrevSibling(this);
    from.setNextSibling(next);
    if (next != null) {
      next.setPrevSibling(from);
    }
  }

  /**
   * The inserted node must be detached. When this node is first, the parent's head pointer moves
   * to the new node, so a parent must be present in that case.
   */
  public void insertSiblingBefore(XMLNode from) {
    if (from.parentNode() != null) {
      throw new IllegalArgumentException("Node already has a parent!");
    }
    XMLNode prev = prevSibling();
    from.setParentNode(parentNode());
    setPrevSibling(from);
    from.setNextSibling(this);
    from.setPrevSibling(prev);
    if (prev != null) {
      prev.setNextSibling(from);
    } else {
      parentNode().setFirstChild(from);
    }
  }

  public XMLNode copy() {
    return null;
  }

  public void debug() {
  }
}
