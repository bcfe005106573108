/**
 * Exports dse.lib; dependents also get the serial port library transitively.
 */
module dse.lib {
  requires transitive com.fazecast.jSerialComm;
  requires org.slf4j;

  exports dse.lib;
}
