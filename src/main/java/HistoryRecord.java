/**
 * Holds one message's text, sender, timestamp and display attributes. copyTo copies every field
 * into another record so a list can fill a reused item, and reset blanks all of them except
 * fontStyle.
 */
public class HistoryRecord
{
  public String text;
  public String timestamp;
  public String sender;
  public int fontStyle = 0;
  
  public int color = 0;
  public int subtitleColor = 0;
  public int iconIndex = -1;

  public HistoryRecord()
  {

  }

  public HistoryRecord(String _text)
  {
    text = _text;
  }

  public void reset()
  {
    text = "";
    sender = "";
    timestamp = "";
    subtitleColor = 0;
    color = 0;
    iconIndex = -1;
  }
    
  public void copyTo(HistoryRecord _item)
  {
    _item.text  = text;
    _item.sender  = sender;
    _item.timestamp  = timestamp;
    _item.color = color;
    _item.subtitleColor = subtitleColor;
    _item.iconIndex = iconIndex;
    _item.fontStyle = fontStyle;
  }  
}
