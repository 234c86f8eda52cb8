/*
 * Command-line SNMP GET: builds a version 2c community target from the first two arguments,
 * requests every remaining OID in one PDU, and prints each returned binding. Exit status 2 means
 * bad usage, and 1 means either no answer or a non-zero error status from the agent.
 */
import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.GenericAddress;
import com.normevan.snmp.Null;
import com.normevan.snmp.OID;
import com.normevan.snmp.PDU;
import com.normevan.snmp.Session;
import com.normevan.snmp.VariableBinding;

/**
 * Example: GETs the OIDs given on the command line from an agent in SNMP v2c.
 * Usage: SnmpGet address/port community oid [oid ...]
 */
public class SnmpGet
{
  public static void main(String[] argv)
  {
   if (argv.length < 3) {
     System.err.println("usage: SnmpGet address/port community oid [oid ...]");
     System.exit(2);
   }
   CommunityTarget target = new CommunityTarget(new GenericAddress(argv[0]));
   target.setVersion(Session.version2c);
   target.setCommunity(argv[1]);
   // The session multiplies this by 10, so each attempt waits 2000 ms.
   target.setTimeout(200);
   PDU pdu = new PDU();
   for (int i = 2; i < argv.length; i++) {
     // Requests carry Null values, and the agent's response supplies the real ones.
     pdu.append(new VariableBinding(new OID(argv[i]), new Null()));
   }
   Session session = new Session();
   PDU response = session.get(pdu, target);
   session.close();
   // A null response means every attempt timed out.
   if (response == null) {
     System.err.println("No answer from " + argv[0]);
     System.exit(1);
   }
   if (response.getErrorStatus().getValue() != 0) {
     System.err.println("Error: " + response.toStringErrorStatus());
     System.exit(1);
   }
   for (int i = 0; i < response.length(); i++) {
     VariableBinding vb = response.getVariableBinding(i);
     System.out.println(vb.getOid() + " = " + vb.getVariable());
   }
  }
}
