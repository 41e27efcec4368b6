public class HistoryRecord
{
  public String text;
  public String from;
  public String time;
  public int status = 0;
  
  public int state = 0;
  public int type = 0;
  public int index = -1;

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
    time = "";
    from = "";
    type = 0;
    state = 0;
    index = -1;
  }
    
  public void copyTo(HistoryRecord _item)
  {
    _item.text  = text;
    _item.time  = time;
    _item.from  = from;
    _item.state = state;
    _item.type = type;
    _item.index = index;
    _item.status = status;
  }  
}
