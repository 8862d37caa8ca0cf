/*
 * Wraps one mutable broker URL string, set at construction and replaceable later through the
 * setter.
 */
package progress.message.zclient;

/***
  Holds the new broker url.
*/
class BrokerUrlHolder
{
  private String brokerURL;

  BrokerUrlHolder(String url)
  {
    brokerURL = url;
  }

  public String getNewBrokerURL()
  {
    return brokerURL;
  }

  public void setNewBrokerURL(String url)
  {
    brokerURL = url;
  }
}
