/*
 * Mutable record of one fetch result, holding a sequence number, a row count and a DEM flag, with
 * a compact text form.
 */
package com.dravator.jdbc;

public class FetchSummary {
  /**
   * Zero marks a summary whose sequence number was never set.
   */
  public static final long NO_SEQUENCE_NUMBER = 0;

  private long sequenceNumber = NO_SEQUENCE_NUMBER;
  private int numRows = 0;
  private boolean demFound = false;

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  public void setSequenceNumber(long sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public int getNumRows() {
    return numRows;
  }

  public void setNumRows(int numRows) {
    this.numRows = numRows;
  }

  public boolean isDemFound() {
    return demFound;
  }

  public void setDemFound(boolean demFound) {
    this.demFound = demFound;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append("[");
    if (demFound) {
      str.append("DEM");
    } else if (numRows == 0) {
      str.append("ping");
    } else {
      str.append(numRows).append(" row(s)");
    }
    str.append(", seq=").append(sequenceNumber);
    str.append("]");
    return str.toString();
  }
}
