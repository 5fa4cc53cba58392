/*
 * Wraps any Var with a one-byte type id so it can be stored and read back without knowing its
 * class. writeToStream emits the id and then the wrapped value's own bytes. readFromStream uses
 * the id to build a fresh instance through VarTypeDesk, which then reads its bytes. Id 0 stands
 * for no value.
 */
package de.cm.osm2po.primitives;

public class VarBean implements Var<VarBean> {

  private byte varType;
  private Var<?> var;

  public VarBean() {
    // empty ctor for reading streams
  }

  public VarBean(Var<?> var) {
    if (var != null) {
      varType = VarTypeDesk.typeIdOf(var);
      this.var = var;
    } else {
      varType = 0;
    }
  }

  /**
   * Clears the wrapped object and resets this bean.
   */
  public void clear() {
    if (var != null) {
      if (var instanceof Proto) {
        ((Proto<?>) var).clear();
      }
      var = null;
      varType = 0;
    }
  }

  /**
   * Get the object as var.
   */
  public Var<?> get() {
    return var;
  }

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeByte(varType);
    // With id 0 nothing follows the type byte, matching the read side.
    if (varType != 0) {
      var.writeToStream(outStream);
    }
  }

  @Override
  public VarBean readFromStream(InStream inStream) {
    varType = inStream.readByte();
    if (varType != 0) {
      var = VarTypeDesk.newInstanceOf(varType);
      var.readFromStream(inStream);
    }
    return this;
  }

  @Override
  public String toString() {
    return "[" + varType + "] " + (0 == varType ? "null" : var.toString());
  }
}
