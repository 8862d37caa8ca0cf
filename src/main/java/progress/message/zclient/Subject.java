/*
 * Builds a tree of subject name nodes, each of which can carry its own publish, delivery and
 * subscribe labels. A node that has no label of a kind takes it from its nearest ancestor that has
 * one. If no ancestor has one, a new default Label is used. The no-argument constructor makes the
 * root. Every other node adds itself to its parent's children when it is constructed. The full
 * dotted name is built by walking up the tree, with the root's name left out.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.Vector;

public class Subject
{
  private Subject parent;
  private String nodeName;
  private Vector children;
  private boolean root;
  private Label nodePublishLabel;
  private Label nodeDeliveryLabel;
  private Label nodeSubscribeLabel;

  Subject()
  {
    this.parent = null;
    this.nodeName = null;
    this.children = new Vector();
    this.root = true;
    this.nodePublishLabel = null;
    this.nodeDeliveryLabel = null;
    this.nodeSubscribeLabel = null;
  }

  /**
   * parentSubject must not be null; construction adds this node to the parent's children without
   * checking for duplicates.
   */
  public Subject(String name, Subject parentSubject)
  {
    this.parent = parentSubject;
    this.nodeName = name;
    this.children = new Vector();
    this.root = false;
    this.nodePublishLabel = null;
    this.nodeDeliveryLabel = null;
    this.nodeSubscribeLabel = null;

    parentSubject.addChild(this);
  }

  private void addChild(Subject child)
  {
    this.children.addElement(child);
  }

  /**
   * Scans the children in the order they were added and returns the first with an equal name, or
   * null if none matches.
   */
  public synchronized Subject getChild(String name)
  {
    Enumeration elements = this.children.elements();
    Subject child;
    do
    {
      if (!elements.hasMoreElements())
        return null;

      child = (Subject)elements.nextElement();
    }
    while (!child.nodeName.equals(name));
    return child;
  }

  public synchronized Subject[] getChildren()
  {
    // Returns a snapshot, so children added later do not appear in it.
    Subject[] result = new Subject[this.children.size()];
    Enumeration elements = this.children.elements();
    int index = 0;
    while (elements.hasMoreElements()) {
      Subject child = (Subject)elements.nextElement();
      result[index] = child;
      index++;
    }
    return result;
  }

  /**
   * Walks up the tree, locking each node in turn; if no node up to the root has a delivery label,
   * a new Label is returned on every call.
   */
  public synchronized Label getDeliveryLabel()
  {
    if (this.nodeDeliveryLabel != null)
      return this.nodeDeliveryLabel;

    if (this.parent == null)
      return new Label();

    return this.parent.getDeliveryLabel();
  }

  /**
   * Returns only this node's own label, null if unset, with no inheritance.
   */
  public synchronized Label getNodeDeliveryLabel()
  {
    return this.nodeDeliveryLabel;
  }

  public String getNodeName()
  {
    return this.nodeName;
  }

  public synchronized Label getNodePublishLabel()
  {
    return this.nodePublishLabel;
  }

  public synchronized Label getNodeSubscribeLabel()
  {
    return this.nodeSubscribeLabel;
  }

  public Subject getParent()
  {
    return this.parent;
  }

  public synchronized Label getPublishLabel()
  {
    if (this.nodePublishLabel != null)
      return this.nodePublishLabel;

    if (this.parent == null)
      return new Label();

    return this.parent.getPublishLabel();
  }

  /**
   * The root's name is skipped, so a node "b" under "a" under the root gives "a.b".
   */
  public String getSubjectName()
  {
    if ((this.parent == null) || (this.parent.root))
      return this.nodeName;

    String parentName = this.parent.getSubjectName();
    return new String(new StringBuffer(String.valueOf(parentName)).append(".").append(this.nodeName).toString());
  }

  public synchronized Label getSubscribeLabel()
  {
    if (this.nodeSubscribeLabel != null)
      return this.nodeSubscribeLabel;

    if (this.parent == null)
      return new Label();

    return this.parent.getSubscribeLabel();
  }

  public synchronized void setDeliveryLabel(Label label)
  {
    this.nodeDeliveryLabel = label;
  }

  public synchronized void setPublishLabel(Label label)
  {
    this.nodePublishLabel = label;
  }

  public synchronized void setSubscribeLabel(Label label)
  {
    this.nodeSubscribeLabel = label;
  }
}
