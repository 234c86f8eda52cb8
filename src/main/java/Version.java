public class Version
{
  public static void main(String[] argv)
  {
   System.out.println("\nVersion: 3.011");
   System.out.println("Copyright(c) 2002 EXAMPLE CORP.  All Rights Reserved.");
  }
}
